/*
 * Checks the parsers behind 3D model loading: ObjParser on short .obj and .mtl texts, TgaDecoder
 * on hand-built TGA byte arrays, and ModelLoader end to end on zips written to a temporary folder.
 * parse runs the parser's two passes in order, scan and then parse, each on a fresh stream of the
 * same text. load gathers ModelLoader's asynchronous callbacks and any exceptions its threads
 * throw into one ordered list, so each test compares the whole outcome as a list. The low-memory
 * test sets the memory the activity manager reports before loading, so the texture is sampled
 * down.
 */
package com.galtelix.roar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.galtelix.roar.ui.browser.TgaDecoder;
import com.galtelix.roar.vuforia.loader.Loader;
import com.galtelix.roar.vuforia.loader.ModelLoader;
import com.galtelix.roar.vuforia.loader.ObjParser;
import com.galtelix.roar.vuforia.render.MeshData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.Reference;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The 3D model files ModelLoader unpacks: Wavefront .obj and .mtl (ObjParser) and TGA textures
 * (TgaDecoder).
 */
@RunWith(RobolectricTestRunner.class)
public class ModelFormatsTest {

	/**
	 * A fresh directory for each test, which JUnit deletes afterwards; zip and the .mtl test write
	 * their files here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static ObjParser parse(String obj) throws Exception {
		ObjParser parser = new ObjParser("");
		// Each pass gets its own stream because the first pass consumes a ByteArrayInputStream.
		parser.scan(new ByteArrayInputStream(obj.getBytes(StandardCharsets.UTF_8)));
		parser.parse(new ByteArrayInputStream(obj.getBytes(StandardCharsets.UTF_8)));
		return parser;
	}

	@Test
	public void objFacesBecomeTrianglesWithZeroBasedIndicesRelativeOnesCountingFromWhatWasRead() throws Exception {
		// Worked trace: the quad fans into (0,1,2) and (0,2,3); after four vertices, -4, -3 and -1
		// mean 0, 1 and 3; the fifth vertex makes -1 mean 4, giving (4,0,1).
		ObjParser parser = parse("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\n"
				+ "f 1/1 2/2 3/3 4/1\n"          // a quad: fanned from its first corner
				+ "usemtl red\n"
				+ "f -4/-3 -3/-2 -1\n"          // relative; no texture coordinate takes the first
				+ "v 2 2 2\n"
				+ "f\t-1  1 2\n");              // -1 is now the fifth vertex
		IntBuffer indices = parser.getIndices().getIndexBuffer();
		int[] read = new int[indices.capacity()];
		indices.get(read);
		assertArrayEquals(new int[]{0, 1, 2, 0, 2, 3, 0, 1, 3, 4, 0, 1}, read);
		assertArrayEquals(new int[]{0, 2, 0}, parser.getIndices().faces.get(1));
		assertArrayEquals(new int[]{0, 1, 0}, parser.getIndices().faces.get(2));
		// Five vertices of three floats each give 15.
		assertEquals(15, parser.getVertices().limit());
		// Materials are looked up per triangle: the quad's two triangles come before usemtl and
		// the last two come after it.
		assertEquals(Arrays.asList(null, null, "red", "red"), Arrays.asList(parser.getMaterials().getMaterial(0),
				parser.getMaterials().getMaterial(1), parser.getMaterials().getMaterial(2),
				parser.getMaterials().getMaterial(3)));
		// The text has no mtllib line, so there is no format.
		assertNull(parser.getFormat());
	}

	@Test
	public void mtlGivesColorWithOpacityAndTexturePathBesideTheFile() throws Exception {
		File mtl = folder.newFile("cube.mtl");
		Files.write(mtl.toPath(), ("newmtl a\nKd 1 0.5 0.25\nTr 0.25\nmap_Kd -s 1 1 1 tex\\a.tga\n"
				+ "newmtl b\nd 0.5\n").getBytes(StandardCharsets.UTF_8));
		// The .obj names the .mtl; the format it yields is then given the real file to parse.
		ObjParser.MeshFormat format = parse("mtllib cube.mtl\nv 0 0 0\n").getFormat();
		format.parse(mtl);
		// Tr is transparency, so the alpha appended to the Kd color is 1 - 0.25 = 0.75.
		assertArrayEquals(new float[]{1f, 0.5f, 0.25f, 0.75f}, format.getMaterial("a").getColor(), 1e-6f);
		// The -s option and its three numbers are skipped, and the backslash in the name becomes a
		// path separator resolved against the folder holding the .mtl.
		assertEquals(new File(folder.getRoot(), "tex/a.tga").getPath(), format.getMaterial("a").getTexturePath());
		// Material b sets only d and no Kd, and the test expects no color at all for it.
		assertNull(format.getMaterial("b").getColor());
		assertNull(format.getMaterial("b").getTexturePath());
	}

	/** An 18-byte TGA header followed by the given bytes. */
	private static byte[] tga(int idLength, int type, int width, int height, int depth, int descriptor, int... body) {
		// Header fields sit at their TGA offsets: id length 0, image type 2, width 12, height 14,
		// depth 16, descriptor 17. Only the low byte of width and height is written, so sizes
		// above 255 do not fit.
		byte[] data = new byte[18 + body.length];
		data[0] = (byte) idLength;
		data[2] = (byte) type;
		data[12] = (byte) width;
		data[14] = (byte) height;
		data[16] = (byte) depth;
		data[17] = (byte) descriptor;
		for (int i = 0; i < body.length; i++) data[18 + i] = (byte) body[i];
		return data;
	}

	@Test
	public void tgaRowsComeTopFirstWhicheverCornerTheFileStartsFrom() throws Exception {
		// 2 x 2, 24 bits, stored blue-green-red: red, green on the first stored row, blue, white on the second.
		int[] body = {0, 0, 255, 0, 255, 0, 255, 0, 0, 255, 255, 255};
		int[] bottomUp = {0xff0000ff, 0xffffffff, 0xffff0000, 0xff00ff00};
		// Descriptor 0x00 is a bottom-left origin, so the second stored row (blue, white) comes
		// out first.
		assertArrayEquals(bottomUp, TgaDecoder.decode(tga(0, 2, 2, 2, 24, 0x00, body), TgaDecoder.DEFAULT));
		int[] topDown = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff};
		// Bit 0x20 puts the origin at the top, so the rows keep their stored order.
		assertArrayEquals(topDown, TgaDecoder.decode(tga(0, 2, 2, 2, 24, 0x20, body), TgaDecoder.DEFAULT));
		// Right-to-left rows are mirrored; any other order keeps the file's rows.
		int[] mirrored = {0xff00ff00, 0xffff0000, 0xffffffff, 0xff0000ff};
		// 0x30 also sets the right-to-left bit, so each row comes out reversed: green before red,
		// white before blue.
		assertArrayEquals(mirrored, TgaDecoder.decode(tga(0, 2, 2, 2, 24, 0x30, body), TgaDecoder.DEFAULT));
		// With 1 in place of DEFAULT, the bottom-up file comes out in stored order.
		assertArrayEquals(topDown, TgaDecoder.decode(tga(0, 2, 2, 2, 24, 0x00, body), 1));
	}

	@Test
	public void tgaRunLengthPacketsSkipTheImageIdAndKeepAlphaOnlyWhereTheDescriptorCountsIt() throws Exception {
		// Image id of 1 byte, then a run of 3 half-transparent red pixels and one raw opaque blue pixel.
		int[] body = {0x7f, 0x82, 0, 0, 255, 0x80, 0x00, 255, 0, 0, 255};
		int red = 0x80ff0000;
		// Type 10 is run-length true color. The id byte 0x7f is skipped. Packet 0x82 has its high
		// bit set, so it is a run of 2 + 1 = 3 copies of B,G,R,A = 0,0,255,0x80. Packet 0x00 is
		// one raw pixel, 255,0,0,255.
		assertArrayEquals(new int[]{red, red, red, 0xff0000ff},
				TgaDecoder.decode(tga(1, 10, 4, 1, 32, 0x28, body), TgaDecoder.DEFAULT));
		// No alpha bits in the descriptor: the fourth byte is not alpha, every pixel is opaque.
		assertArrayEquals(new int[]{0xffff0000, 0xffff0000, 0xffff0000, 0xff0000ff},
				TgaDecoder.decode(tga(1, 10, 4, 1, 32, 0x20, body), TgaDecoder.DEFAULT));
	}

	private static final String CUBE = "v 0 0 0\nv 1 0 0\nv 1 1 0\nf 1 2 3\n";

	/** A zip of name, content pairs in the temporary folder; its URL. */
	private String zip(String name, String... entries) throws Exception {
		File file = folder.newFile(name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries come as name and content pairs, so i steps by two.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// Returned as a file: URI string, the form ModelLoader takes as its url.
		return file.toURI().toString();
	}

	/** What ModelLoader reports for url, in order, and what its threads threw. */
	private static List<Object> load(String url) throws Exception {
		List<Object> events = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on the loader's worker threads go into the same list; the previous
		// handler is restored in finally so other tests keep theirs.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> events.add(e));
		Loader.LoadCallback callback = new Loader.LoadCallback() {
			@Override
			public void onLoaded(MeshData meshData) {
				events.add(meshData);
			}

			@Override
			public void onError(Exception e) {
				events.add("error");
			}
		};
		try {
			new ModelLoader(RuntimeEnvironment.getApplication(), callback, url).load();
			// Waits up to 500 × 10 ms = 5 s for the first event, then 300 ms more so that a second
			// callback or exception would also show up in the list.
			for (int i = 0; i < 500 && events.isEmpty(); i++) Thread.sleep(10);
			Thread.sleep(300);
		} finally {
			// Keeps the callback reachable until the wait is over, so garbage collection cannot
			// reclaim it while the loader's threads may still call it.
			Reference.reachabilityFence(callback);
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		return events;
	}

	@Test
	public void modelLoaderAnswersAFailedLoadWithOneErrorAndLoadsAnObjWithoutMaterials() throws Exception {
		// An unparsable url, a missing zip and an .obj whose vertex has only two coordinates must
		// each give exactly one onError and nothing thrown.
		assertEquals(Arrays.asList("error"), load("no url"));
		assertEquals(Arrays.asList("error"), load(new File(folder.getRoot(), "missing.zip").toURI().toString()));
		assertEquals(Arrays.asList("error"), load(zip("short.zip", "short.obj", "v 0 0\nf 1 1 1\n")));
		List<Object> plain = load(zip("plain.zip", "plain.obj", CUBE));
		assertEquals(1, plain.size());
		// CUBE's three vertices give 3 × 3 = 9 floats.
		assertEquals(9, ((MeshData) plain.get(0)).getVertices().limit());
	}

	@Test
	public void aTgaTextureSampledDownForLowMemoryKeepsItsPicture() throws Exception {
		// A quarter of 2400 bytes cannot hold the 16 x 16 texture: it is sampled down to 4 x 4.
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 2400;
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// A relative path, resolved against the directory the tests run in.
		File cube = new File("stubs/roar-server/media/marker-model/model/cube.zip");
		List<Object> loaded = load(cube.getAbsoluteFile().toURI().toString());
		// The event list is the failure message, so an error or a thrown exception shows up in the
		// report.
		assertTrue(loaded.toString(), loaded.size() == 1 && loaded.get(0) instanceof MeshData);
		Bitmap texture = ((MeshData) loaded.get(0)).getBitmaps().get(0);
		assertEquals(4, texture.getWidth());
		// The 4-pixel checks of the texture, one pixel each.
		int orange = 0xffe6a028, grey = 0xfff0f0f0;
		// getPixel takes x then y, so these are the top-left 2 × 2 pixels.
		assertEquals(Arrays.asList(orange, grey, grey, orange), Arrays.asList(texture.getPixel(0, 0),
				texture.getPixel(1, 0), texture.getPixel(0, 1), texture.getPixel(1, 1)));
	}
}
