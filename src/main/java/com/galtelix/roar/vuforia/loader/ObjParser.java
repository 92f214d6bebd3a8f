package com.galtelix.roar.vuforia.loader;

import android.util.Log;

import com.vuforia.Vec3F;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wavefront OBJ reader. scan counts the vertices, texture coordinates, normals and faces so that
 * parse can fill buffers of the right size. Faces with more than three corners are split into a
 * fan of triangles; indices are stored zero-based, relative (negative) ones resolved against what
 * was read so far. The materials named by mtllib are read from the .mtl by MeshFormat.parse.
 */
public class ObjParser {
	private static final String TAG = "d";

	/**
	 * Directory the materials' texture paths are resolved against; empty for the .mtl file's own
	 * directory.
	 */
	private final String textureDir;

	private int vertexCount;
	private int texCoordCount;
	private int normalCount;
	private int faceVertexCount;

	private FloatBuffer vertices;
	private ArrayList<Vec3F> texCoords;
	private FloatBuffer normals;
	private MeshCoords indices;
	private MeshIndices materials;
	private MeshFormat format;

	public ObjParser(String textureDir) {
		this.textureDir = textureDir;
	}

	/**
	 * Direct buffer in the platform's byte order, as GL needs it.
	 */
	public static ByteBuffer allocateBuffer(int size) {
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	/**
	 * First pass: counts what parse will read. Closes the stream.
	 */
	public void scan(InputStream stream) throws IOException {
		vertexCount = 0;
		texCoordCount = 0;
		normalCount = 0;
		faceVertexCount = 0;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] tokens = line.trim().split("\\s+");
				switch (tokens[0]) {
					case "v":
						vertexCount++;
						break;
					case "vt":
						texCoordCount++;
						break;
					case "vn":
						normalCount++;
						break;
					case "f":
						// A polygon of n corners gives n - 2 triangles.
						if (tokens.length > 3) faceVertexCount += 3 * (tokens.length - 3);
						break;
					default:
						break;
				}
			}
		}
		Log.d(TAG, "scan: " + vertexCount + " vertices, " + texCoordCount + " texture coordinates, "
				+ normalCount + " normals, " + faceVertexCount / 3 + " triangles");
	}

	/**
	 * Second pass: reads vertices, texture coordinates, normals, faces and their materials, and
	 * notes the material library. Closes the stream.
	 */
	public void parse(InputStream stream) throws IOException {
		vertices = allocateBuffer(vertexCount * 3 * 4).asFloatBuffer();
		normals = allocateBuffer(normalCount * 3 * 4).asFloatBuffer();
		texCoords = new ArrayList<>(texCoordCount);
		indices = new MeshCoords(faceVertexCount);
		materials = new MeshIndices();
		format = null;

		int readVertices = 0;
		String material = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] tokens = line.trim().split("\\s+");
				switch (tokens[0]) {
					case "v":
						vertices.put(Float.parseFloat(tokens[1]));
						vertices.put(Float.parseFloat(tokens[2]));
						vertices.put(Float.parseFloat(tokens[3]));
						readVertices++;
						break;
					case "vt":
						float u = Float.parseFloat(tokens[1]);
						float v = tokens.length > 2 ? Float.parseFloat(tokens[2]) : 0f;
						texCoords.add(new Vec3F(u, v, 0f));
						break;
					case "vn":
						normals.put(Float.parseFloat(tokens[1]));
						normals.put(Float.parseFloat(tokens[2]));
						normals.put(Float.parseFloat(tokens[3]));
						break;
					case "f":
						addFace(tokens, readVertices, texCoords.size(), material);
						break;
					case "usemtl":
						material = tokens.length > 1 ? tokens[1] : null;
						break;
					case "mtllib":
						if (tokens.length > 1) format = new MeshFormat(line.trim().substring(7).trim());
						break;
					default:
						break;
				}
			}
		}
		vertices.rewind();
		normals.rewind();
		indices.getIndexBuffer().rewind();
	}

	private void addFace(String[] tokens, int readVertices, int readTexCoords, String material) {
		int corners = tokens.length - 1;
		if (corners < 3) return;
		int[] positions = new int[corners];
		int[] uvs = new int[corners];
		for (int i = 0; i < corners; i++) {
			String[] parts = tokens[i + 1].split("/");
			positions[i] = toIndex(parts[0], readVertices);
			// A corner without a texture coordinate takes the first one.
			uvs[i] = parts.length > 1 && !parts[1].isEmpty() ? toIndex(parts[1], readTexCoords) : 0;
		}
		for (int i = 1; i < corners - 1; i++) {
			indices.addTriangle(new int[]{positions[0], positions[i], positions[i + 1]},
					new int[]{uvs[0], uvs[i], uvs[i + 1]});
			materials.add(material);
		}
	}

	private static int toIndex(String token, int readSoFar) {
		int index = Integer.parseInt(token);
		return index < 0 ? readSoFar + index : index - 1;
	}

	public FloatBuffer getVertices() {
		return vertices;
	}

	public ArrayList<Vec3F> getTexCoords() {
		return texCoords;
	}

	public FloatBuffer getNormals() {
		return normals;
	}

	public MeshCoords getIndices() {
		return indices;
	}

	public MeshIndices getMaterials() {
		return materials;
	}

	/**
	 * The material library the model names, or null when it names none.
	 */
	public MeshFormat getFormat() {
		return format;
	}

	/**
	 * The triangles: three position indices each in the index buffer, and the matching texture
	 * coordinate indices in faces.
	 */
	public static class MeshCoords {
		private final IntBuffer indexBuffer;
		public final List<int[]> faces = new ArrayList<>();

		MeshCoords(int faceVertexCount) {
			indexBuffer = allocateBuffer(faceVertexCount * 4).asIntBuffer();
		}

		void addTriangle(int[] positions, int[] texCoords) {
			indexBuffer.put(positions);
			faces.add(texCoords);
		}

		public IntBuffer getIndexBuffer() {
			return indexBuffer;
		}

		public int getVertexCount() {
			return faces.size() * 3;
		}

		public int getFaceCount() {
			return faces.size();
		}
	}

	/**
	 * The material of each triangle, by name; null where no usemtl came before it.
	 */
	public static class MeshIndices {
		private final List<String> materials = new ArrayList<>();
		private boolean named;

		void add(String material) {
			materials.add(material);
			named |= material != null;
		}

		/**
		 * True when no triangle names a material.
		 */
		public boolean isEmpty() {
			return !named;
		}

		public String getMaterial(int face) {
			return face < materials.size() ? materials.get(face) : null;
		}
	}

	/**
	 * A material library (.mtl): the materials by name.
	 */
	public class MeshFormat {
		private final String library;
		public final Map<String, ObjMaterial> materials = new HashMap<>();

		MeshFormat(String library) {
			this.library = library;
		}

		/**
		 * Reads newmtl, Kd, d (or Tr) and map_Kd from the .mtl file.
		 */
		public void parse(File file) throws IOException {
			Log.d(TAG, "materials of " + library + " from " + file);
			File dir = textureDir.isEmpty() ? file.getParentFile() : new File(textureDir);
			ObjMaterial current = null;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
				String line;
				while ((line = reader.readLine()) != null) {
					String trimmed = line.trim();
					String[] tokens = trimmed.split("\\s+");
					switch (tokens[0]) {
						case "newmtl":
							current = new ObjMaterial();
							materials.put(tokens.length > 1 ? tokens[1] : "", current);
							break;
						case "Kd":
							if (current != null && tokens.length > 3) {
								current.diffuse = new float[]{Float.parseFloat(tokens[1]),
										Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3])};
							}
							break;
						case "d":
							if (current != null && tokens.length > 1) current.alpha = Float.parseFloat(tokens[1]);
							break;
						case "Tr":
							if (current != null && tokens.length > 1) current.alpha = 1f - Float.parseFloat(tokens[1]);
							break;
						case "map_Kd":
							if (current != null && tokens.length > 1) {
								// The file name is the last token; options may come before it.
								String name = tokens[tokens.length - 1].replace('\\', '/');
								current.texturePath = new File(dir, name).getPath();
							}
							break;
						default:
							break;
					}
				}
			}
		}

		public ObjMaterial getMaterial(String name) {
			return materials.get(name);
		}
	}

	public static class ObjMaterial {
		private float[] diffuse;
		private float alpha = 1f;
		private String texturePath;

		/**
		 * Diffuse color and opacity as r, g, b, a; null when the material gives no Kd.
		 */
		public float[] getColor() {
			return diffuse == null ? null : new float[]{diffuse[0], diffuse[1], diffuse[2], alpha};
		}

		/**
		 * Path of the diffuse texture file, or null.
		 */
		public String getTexturePath() {
			return texturePath;
		}
	}
}
