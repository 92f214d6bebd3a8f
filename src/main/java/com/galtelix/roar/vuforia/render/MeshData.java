package com.galtelix.roar.vuforia.render;

import android.graphics.Bitmap;

import com.galtelix.roar.vuforia.loader.ObjParser;
import com.vuforia.Vec3F;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed 3D model as ModelLoader hands it to MeshRenderer. It starts as the parser's indexed
 * data (vertices, texture coordinates, faces, materials); ModelLoader then expands textured meshes
 * into one position, texture coordinate and color per face vertex and adds the decoded textures.
 */
public class MeshData {
	private FloatBuffer vertices;
	private final ArrayList<Vec3F> vertexList;
	private final FloatBuffer normals;
	private ObjParser.MeshCoords coords;
	private final ObjParser.MeshIndices indexType;
	private final ObjParser.MeshFormat format;

	/**
	 * Position indices drawn with glDrawElements; null once the mesh is expanded into positions.
	 */
	private IntBuffer indices;
	private FloatBuffer positions;
	private FloatBuffer texCoords;
	private FloatBuffer colors;
	private FloatBuffer tangents;
	private FloatBuffer bitangents;
	private float[] color;
	private int stride;
	private int primitiveMode;
	private List<Bitmap> bitmaps;

	public MeshData(FloatBuffer vertices, ArrayList<Vec3F> vertexList, FloatBuffer normals,
					ObjParser.MeshCoords coords, ObjParser.MeshIndices indexType, ObjParser.MeshFormat format) {
		this.vertices = vertices;
		this.vertexList = vertexList;
		this.normals = normals;
		this.coords = coords;
		this.indexType = indexType;
		this.format = format;
		this.indices = coords != null ? coords.getIndexBuffer() : null;
	}

	/**
	 * Textured when the model has texture coordinates for its faces to pick from.
	 */
	public boolean isTextured() {
		return vertexList != null && !vertexList.isEmpty();
	}

	public FloatBuffer getVertices() {
		return vertices;
	}

	public void setVertices(FloatBuffer vertices) {
		this.vertices = vertices;
	}

	/**
	 * The model's texture coordinates as parsed, u and v in x and y.
	 */
	public ArrayList<Vec3F> getVertexList() {
		return vertexList;
	}

	public ObjParser.MeshCoords getCoordsType() {
		return coords;
	}

	/**
	 * Drops the faces once they have been expanded.
	 */
	public void setFaces(ObjParser.MeshCoords coords) {
		this.coords = coords;
	}

	public ObjParser.MeshIndices getIndexType() {
		return indexType;
	}

	public ObjParser.MeshFormat getFormat() {
		return format;
	}

	public IntBuffer getIndices() {
		return indices;
	}

	public void setIndices(IntBuffer indices) {
		this.indices = indices;
	}

	public FloatBuffer getPositions() {
		return positions;
	}

	public void setPositions(FloatBuffer positions) {
		this.positions = positions;
	}

	public FloatBuffer getTexCoords() {
		return texCoords;
	}

	public void setTexCoords(FloatBuffer texCoords) {
		this.texCoords = texCoords;
	}

	public FloatBuffer getColors() {
		return colors;
	}

	public void setColors(FloatBuffer colors) {
		this.colors = colors;
	}

	public void setTangents(FloatBuffer tangents) {
		this.tangents = tangents;
	}

	public void setBitangents(FloatBuffer bitangents) {
		this.bitangents = bitangents;
	}

	/**
	 * The single color used where there is no color per vertex.
	 */
	public float[] getColor() {
		return color;
	}

	public void setColor(float[] color) {
		this.color = color;
	}

	public int getStride() {
		return stride;
	}

	public void setStride(int stride) {
		this.stride = stride;
	}

	public int getPrimitiveMode() {
		return primitiveMode;
	}

	public void setPrimitiveMode(int primitiveMode) {
		this.primitiveMode = primitiveMode;
	}

	public List<Bitmap> getBitmaps() {
		return bitmaps;
	}

	public void setBitmaps(List<Bitmap> bitmaps) {
		this.bitmaps = bitmaps;
	}
}
