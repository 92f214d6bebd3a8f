package com.galtelix.roar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galtelix.roar.ui.browser.TgaDecoder;
import com.galtelix.roar.vuforia.loader.ObjParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The 3D model files ModelLoader unpacks: Wavefront .obj and .mtl (ObjParser) and TGA textures
 * (TgaDecoder).
 */
@RunWith(RobolectricTestRunner.class)
public class ModelFormatsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static ObjParser parse(String obj) throws Exception {
		ObjParser parser = new ObjParser("");
		parser.scan(new ByteArrayInputStream(obj.getBytes(StandardCharsets.UTF_8)));
		parser.parse(new ByteArrayInputStream(obj.getBytes(StandardCharsets.UTF_8)));
		return parser;
	}

	@Test
	public void objFacesBecomeTrianglesWithZeroBasedIndicesRelativeOnesCountingFromWhatWasRead() throws Exception {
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
		assertEquals(15, parser.getVertices().limit());
		assertEquals(Arrays.asList(null, null, "red", "red"), Arrays.asList(parser.getMaterials().getMaterial(0),
				parser.getMaterials().getMaterial(1), parser.getMaterials().getMaterial(2),
				parser.getMaterials().getMaterial(3)));
		assertNull(parser.getFormat());
	}

	@Test
	public void mtlGivesColorWithOpacityAndTexturePathBesideTheFile() throws Exception {
		File mtl = folder.newFile("cube.mtl");
		Files.write(mtl.toPath(), ("newmtl a\nKd 1 0.5 0.25\nTr 0.25\nmap_Kd -s 1 1 1 tex\\a.tga\n"
				+ "newmtl b\nd 0.5\n").getBytes(StandardCharsets.UTF_8));
		ObjParser.MeshFormat format = parse("mtllib cube.mtl\nv 0 0 0\n").getFormat();
		format.parse(mtl);
		assertArrayEquals(new float[]{1f, 0.5f, 0.25f, 0.75f}, format.getMaterial("a").getColor(), 1e-6f);
		assertEquals(new File(folder.getRoot(), "tex/a.tga").getPath(), format.getMaterial("a").getTexturePath());
		assertNull(format.getMaterial("b").getColor());
		assertNull(format.getMaterial("b").getTexturePath());
	}

	/** An 18-byte TGA header followed by the given bytes. */
	private static byte[] tga(int idLength, int type, int width, int height, int depth, int descriptor, int... body) {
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
		assertArrayEquals(bottomUp, TgaDecoder.decode(tga(0, 2, 2, 2, 24, 0x00, body), TgaDecoder.DEFAULT));
		int[] topDown = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff};
		assertArrayEquals(topDown, TgaDecoder.decode(tga(0, 2, 2, 2, 24, 0x20, body), TgaDecoder.DEFAULT));
		// Right-to-left rows are mirrored; any other order keeps the file's rows.
		int[] mirrored = {0xff00ff00, 0xffff0000, 0xffffffff, 0xff0000ff};
		assertArrayEquals(mirrored, TgaDecoder.decode(tga(0, 2, 2, 2, 24, 0x30, body), TgaDecoder.DEFAULT));
		assertArrayEquals(topDown, TgaDecoder.decode(tga(0, 2, 2, 2, 24, 0x00, body), 1));
	}

	@Test
	public void tgaRunLengthPacketsSkipTheImageIdAndKeepAlphaOnlyWhereTheDescriptorCountsIt() throws Exception {
		// Image id of 1 byte, then a run of 3 half-transparent red pixels and one raw opaque blue pixel.
		int[] body = {0x7f, 0x82, 0, 0, 255, 0x80, 0x00, 255, 0, 0, 255};
		int red = 0x80ff0000;
		assertArrayEquals(new int[]{red, red, red, 0xff0000ff},
				TgaDecoder.decode(tga(1, 10, 4, 1, 32, 0x28, body), TgaDecoder.DEFAULT));
		// No alpha bits in the descriptor: the fourth byte is not alpha, every pixel is opaque.
		assertArrayEquals(new int[]{0xffff0000, 0xffff0000, 0xffff0000, 0xff0000ff},
				TgaDecoder.decode(tga(1, 10, 4, 1, 32, 0x20, body), TgaDecoder.DEFAULT));
	}
}
