/*
 * Downloads a zip archive from a URL on a pool thread, unpacks it into the app cache directory,
 * parses the .obj entry with ObjParser and wraps the result in MeshData. attachTextures then
 * parses the material data and runs buildBuffers and decodeTextures as two parallel pool tasks.
 * The outcome goes to a weakly held LoadCallback, as onLoaded or onError. cancel shuts the pool
 * down. The load task checks for that between zip entries and before parsing, and in those cases
 * it ends without calling back. Each call to load makes a new pool, and cancel acts on the most
 * recent one.
 */
package com.galtelix.roar.vuforia.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.galtelix.roar.helpers.BitmapSampler;
import com.galtelix.roar.ui.browser.TgaDecoder;
import com.galtelix.roar.vuforia.render.MeshData;
import com.galtelix.roar.vuforia.render.MeshRenderer;
import com.vuforia.Vec3F;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ModelLoader implements Loader {
	private static final String TAG = "b";
	/**
	 * Every report first fetches the callback from this reference, and a result is dropped
	 * silently if the receiver has been collected.
	 */
	private WeakReference<LoadCallback> callback;
	 private BitmapSampler bitmapOptions;
	private File cacheDir;
	private ExecutorService executor;
	/**
	 * Set while unpacking to a path relative to cacheDir. If several entries end in .mtl (or .obj
	 * for objFileName), the last one in the archive wins.
	 */
	private String mtlFileName;
	private String objFileName;
	/**
	 * Created once in the constructor and reused by every call to load.
	 */
	private ObjParser objParser;
	private String url;

	public ModelLoader(Context context, LoadCallback loadCallback, String url)
	{
		
	    callback = new WeakReference<>(loadCallback);
	    this.url = url;
	    this.cacheDir = context.getCacheDir();
	    bitmapOptions=new BitmapSampler(context);
	    objParser=new ObjParser("");
	  }

	public void load()
	{
		
		 // A new pool is made per call. The outer task blocks on the two tasks it submits in
		 // attachTextures, so it makes up to three threads, which end once idle for a minute.
		 executor = Executors.newCachedThreadPool();
		 executor.execute(new Runnable()
		    {
		      public void run()
		      {
		        InputStream stream = null;
		        URLConnection connection = null;
				try {
					// A failure while opening the connection is reported through onError and ends
					// the task before anything is unpacked.
					connection = (URLConnection) FirebasePerfUrlConnection.instrument((new URL(url)).openConnection());
				} catch (IOException e1) {
					Log.e(TAG, null, e1);
					LoadCallback loadCallback = callback.get();
					if (loadCallback != null) loadCallback.onError(e1);
					return;
				}
		        connection.setDoInput(true);
		        try
		        {
		        	connection.connect();
		          stream = connection.getInputStream();
		        } catch (IOException e)
		        {
		        	// A connect failure is only logged here. The stream stays null, so building or
		        	// reading the ZipInputStream below fails, and that block's catch reports
		        	// onError.
		        	Log.e(TAG, null, e);
		        }
		        // unpack the archive into the cache directory
		        try (ZipInputStream zipStream=new ZipInputStream(stream)){
		        	ZipEntry zipEntry=null;
		        	while ((zipEntry = zipStream.getNextEntry()) != null)
		        	{
		        		// Cancellation is checked once per entry, so an entry already being copied
		        		// is written to the end before the loop stops.
		        		if (executor.isShutdown())
		        		{
		        			break;
		        		}

		        		String entryName=zipEntry.getName();
		        		// Entries under __MACOSX are skipped.
		        		if (entryName.startsWith("__MACOSX")) continue;

		        		if (zipEntry.isDirectory())
		        		{
		        			File directory = new File(cacheDir, entryName);
		        			// An entry whose path resolves outside cacheDir ends the whole unpack
		        			// with onError. Nothing written so far is removed.
		        			if (!isInsideCacheDir(directory)) throw new Exception("Incorrect zip entity");
		        			if (!directory.exists()) directory.mkdir();
		        		}
		        		else
		        		{
		        			
		        			Log.d(TAG, "zip entry: " + entryName);
		        			// An empty entry name would resolve to cacheDir itself, so it is
		        			// rejected.
		        			if (TextUtils.isEmpty(entryName)) throw new Exception("Incorrect zip entity");

		        			File outputFile = new File(cacheDir, entryName);
		        			if (!isInsideCacheDir(outputFile)) throw new Exception("Incorrect zip entity");
		        			if (entryName.endsWith(".obj"))
		        			{
		        				objFileName = entryName;
		        			}
		        			else if (entryName.endsWith(".mtl"))
		        			{
		        				mtlFileName = entryName;
		        			}

		        			// A file left by an earlier load of the same name is deleted before it
		        			// is rewritten.
		        			if (outputFile.exists())
		        			{
		        				outputFile.delete();
		        			}

		        			// ZipInputStream returns -1 at the end of the current entry, so each
		        			// call copies exactly one entry's bytes.
		        			copyStream(outputFile, zipStream);
		        		}
		        	}}catch (Exception e) {
			        	Log.e(TAG, null, e);
		        LoadCallback loadCallback = callback.get();
	        	if (loadCallback != null) loadCallback.onError(e);
	        	return;
		        }
	        	// Cancelled while unpacking: the task ends without calling back.
	        	if (executor.isShutdown())
	        	{
	        		return;
	        	}
		        File objFile = new File(cacheDir, objFileName);
		        
		        try
		        {
		          // The .obj file is opened twice, with a separate stream for each pass, and scan
		          // runs before parse.
		          objParser.scan(new FileInputStream(objFile));
		          objParser.parse(new FileInputStream(objFile));
		        } catch (Exception e)
		        {
		        	Log.e(TAG, null, e);
		        	LoadCallback loadCallback = callback.get();
		        	if (loadCallback != null) loadCallback.onError(e);
		        	return;
		        }
		        MeshData meshData= new  MeshData(objParser.getVertices(), objParser.getTexCoords(),objParser.getNormals(),
		        		objParser.getIndices(), objParser.getMaterials(), objParser.getFormat());
		        	// Skipped after cancel, because a shut-down pool rejects the submits in
		        	// attachTextures. Without a material file there is nothing for it to parse.
		        	if (!executor.isShutdown()) meshData = attachTextures(mtlFileName != null ? new File(cacheDir, mtlFileName) : null, meshData);
		        	// A null from attachTextures means waiting on one of its two tasks threw.
		        	if (meshData==null)
		        	{
		        		LoadCallback loadCallback = callback.get();
		        		if (loadCallback != null) loadCallback.onError(new Exception("Can't show 3D object"));
		        		return;
		        	}
		        
		        
		        // buildBuffers keeps per-face colours only when at least one material has a
		        // colour. With colours the mesh is drawn as GL_TRIANGLE_STRIP, otherwise as
		        // GL_LINE_STRIP.
		        if (meshData.getColors()!=null) meshData.setPrimitiveMode(GLES20.GL_TRIANGLE_STRIP);
		        else meshData.setPrimitiveMode(GLES20.GL_LINE_STRIP);

		        LoadCallback loadCallback = callback.get();
		        if (loadCallback != null) loadCallback.onLoaded(meshData);
		      }
		    });
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. With cacheDir /d/cache,
	 * the entry "../x" becomes /d/x and is rejected. Adding the separator keeps a sibling such as
	 * /d/cache2/x from passing the prefix test.
	 */
	private boolean isInsideCacheDir(File file) throws IOException
	{
		String basePath = cacheDir.getCanonicalPath();
		String targetPath = file.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	@Override
	public void cancel()
	{
		// Does nothing before load has run or once the pool is already shut down. shutdown lets
		// running tasks finish, and the load task notices it through isShutdown.
		if ((executor == null) || (executor.isShutdown())) {
			return;
		}
		executor.shutdown();
	}
	/**
	 * Copies in 64 KiB chunks. Errors are only logged, so the caller goes on to the next entry
	 * either way.
	 */
	private void copyStream(File file, InputStream inputStream)
	  {
	    BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
	    try (OutputStream outputStream = new FileOutputStream(file))
	    {
	      byte[] data = new byte[65536];

	      for (int b = bufferedStream.read(data); b != -1; b = bufferedStream.read(data)) {
	        outputStream.write(data, 0, b);
	      }

	      outputStream.flush();
	      outputStream.close();
	      return;
	    } catch (FileNotFoundException e) {
	    	Log.e(TAG, null, e);
	    } catch (Exception e) {
	    	Log.e(TAG, null, e);
	    	// A partly copied file is not left behind to be read as the whole entry.
	    	file.delete();
	    }
	  }
	
	/**
	 * Material parse errors are only logged, and the tasks then run with whatever the format
	 * already holds. A null format is passed on to both tasks unchanged.
	 */
	public MeshData attachTextures(File file, MeshData meshData) {
	    ObjParser.MeshFormat format = meshData.getFormat();
	    if (format!=null) {
	      try {
	        format.parse(file);
	      } catch (Exception e) {
	    	  Log.e(TAG, null, e);
	      }
	    }

	    // Geometry expansion and texture decoding run on separate pool threads at the same time.
	    // They write different MeshData fields, and both only read format.
	    Future future = executor.submit(() ->{
	      buildBuffers(meshData, format);
	    });

	    Future future1 = executor.submit(new Runnable() {
	      public void run() {
	        List<Bitmap> bitmaps=null;
	        try {
	          bitmaps = decodeTextures(format);
	        } catch (Error err) {
	        	Log.d(TAG,"Error: "+err);
	        }

	        meshData.setBitmaps(bitmaps);
	      }
	    });

	    try {
	      // The texture task is awaited first, then the buffer task. Once the pool is shut down,
	      // any wait not yet done is skipped.
	      if (!executor.isShutdown()) future1.get(); //TEXTURE
	      if (!executor.isShutdown()) future.get();
	    } catch (Exception e) {
	    	// An ExecutionException or interruption from either task turns the whole result into
	    	// null.
	    	Log.e(TAG, null, e);
	        return null;
	    }

	    return meshData;
	  }
	
	/**
	 * Expands indexed positions into a flat, non-indexed array with three floats per face-vertex
	 * index. An index list of [0,2,1] yields v0, v2, v1 in that order. It also builds per-face
	 * colours from materials and per-index UV pairs. Untextured meshes, and meshes without coords,
	 * return at once with meshData untouched.
	 */
	private static void buildBuffers(MeshData meshData, ObjParser.MeshFormat format) {
	    FloatBuffer buffer = meshData.getVertices();
	    ObjParser.MeshCoords coord = meshData.getCoordsType();
	    ObjParser.MeshIndices meshIndices = meshData.getIndexType();
	    
	    if ((!meshData.isTextured()) || (coord == null)) {
	      return;
	    }

	    Log.d(TAG,"Generating vertex array buffer...");
	    // One index becomes three floats of four bytes each, so the byte size is 12 times the
	    // index count.
	    FloatBuffer positions = ObjParser.allocateBuffer((3 * (4 * coord.getIndexBuffer().capacity()))).asFloatBuffer();

	    for (int i = 0; i < coord.getVertexCount(); i++) {
	      int index = coord.getIndexBuffer().get(i);

	      // negative indices count back from the end
	      if (index < 0) {
	        // With 30 position floats (10 vertices), index -1 becomes 9, the last vertex.
	        index += buffer.capacity() / 3;
	      }

	      positions.put(buffer.get(3 * index));
	      positions.put(buffer.get(1 + index * 3));
	      positions.put(buffer.get(2 + index * 3));
	    }

	    // The colour carries over between faces. A face with no material, or whose material has no
	    // colour, reuses the last colour found, or the default colour until then.
	    float[] color = MeshRenderer.DEFAULT_COLOR;
	    FloatBuffer colors;
	    if (!meshIndices.isEmpty()) {
	      // Sized as vertexCount × 4 floats × 4 bytes. Each face writes its colour three times.
	      colors = ObjParser.allocateBuffer(coord.getVertexCount() * 4 * 4).asFloatBuffer();
	      boolean hasColors = false;

	      for (int cnt = 0; cnt < coord.getFaceCount(); cnt++)               // BUFFERS
	      {
	        if (meshIndices.getMaterial(cnt) != null) {
	          ObjParser.ObjMaterial material =
	            format.getMaterial(meshIndices.getMaterial(cnt));

	          if (material != null) {
	            if (material.getColor() != null) {
	              color = material.getColor();
	            }

	            hasColors = (material.getColor() != null) || (hasColors);
	          }
	        }

	        colors.put(color);
	        colors.put(color);
	        colors.put(color);
	      }

	      // If no material supplied a colour, per-face colours are dropped and only the single
	      // colour set below is used.
	      if (!hasColors) {
	        Log.i("Object3DBuilder", "Using single color.");
	        colors = null;
	      }
	    } else {
	      colors = null;
	    }

	    ArrayList<Vec3F> vertexList = meshData.getVertexList();
	    FloatBuffer texCoords;
	    // vertexList holds texture coordinates; only the first two components of each Vec3F are
	    // kept as the u, v pair.
	    if ((vertexList != null) && (vertexList.size() > 0)) {
	      FloatBuffer uvs = ObjParser.allocateBuffer(vertexList.size() * 2 * 4).asFloatBuffer();

	      for (Vec3F vec : vertexList)
	      {
	        float[] floatData = vec.getData();
	        uvs.put(floatData[0]);
	        uvs.put(floatData[1]);
	      }

	      texCoords = ObjParser.allocateBuffer(coord.getVertexCount() * 2 * 4).asFloatBuffer();
	      boolean hasTexCoords = false;

	      try
	      {
	        // Each face index i takes the UV pair at uvs[2i] and uvs[2i+1], so a face [3,5] reads
	        // floats 6, 7, then 10, 11.
	        for (int m = 0; m < coord.faces.size(); m++)				//TEXTURES
	        {
	          if ((!meshIndices.isEmpty()) && (meshIndices.getMaterial(m) != null)) {
	            ObjParser.ObjMaterial material = format.getMaterial(meshIndices.getMaterial(m));

	            if ((material != null) && (material.getTexturePath() != null))
	              material.getTexturePath();
	          }
	          int[] face = coord.faces.get(m);
	          int j = 0;

	          while (j < face.length) {
	            texCoords.put(uvs.get(face[j] * 2));

	            texCoords.put(uvs.get(1 + face[j] * 2));
	            j++;
	            hasTexCoords = true;
	          }
	        }

	        if (!hasTexCoords)
	        {
	          Log.i("Object3DBuilder", "Texture is wrong. Applying global texture");
	          ((Buffer)texCoords).rewind();

	          Iterator iterator = coord.faces.iterator();
	          int[] face;
	          while (iterator.hasNext()) {
	            face = (int[])iterator.next();
	            for (int k = 0; k < face.length; k++) {
	              texCoords.put(uvs.get(face[k] * 2));

	              texCoords.put(uvs.get(1 + face[k] * 2));
	            }
	          }
	        }
	      } catch (Exception e) {
	        Log.e("WavefrontLoader", "Failure to load texture coordinates");
	      }
	    } else {
	      texCoords = null;
	    }

	    // From here on the mesh is non-indexed: indices, faces, tangents and bitangents are
	    // cleared, and the stride is 0.
	    meshData.setColor(color);
	    meshData.setVertices(buffer);
	    meshData.setTangents(null);
	    meshData.setIndices(null);
	    meshData.setStride(0);
	    meshData.setColors(colors);
	    meshData.setPositions(positions);
	    meshData.setBitangents(null);
	    meshData.setTexCoords(texCoords);
	    meshData.setColors(colors);
	    meshData.setFaces(null);
	    return;
	  }
	
	 /**
	  * Returns at most one bitmap, from the first material whose texture file exists and decodes
	  * to a non-null bitmap. Each texture file is read fully into memory first. .tga files go
	  * through TgaDecoder with power-of-two downscaling, and other files go through BitmapFactory
	  * with options from BitmapSampler. A null format, or one without materials, gives an empty
	  * list.
	  */
	 private List<Bitmap> decodeTextures(ObjParser.MeshFormat format)
	  {
		Bitmap bitmap= null;
	    List<Bitmap> ret=new ArrayList<>();
	    if ((format != null) && (!format.materials.isEmpty())) {
		      byte[] imageData = null;
		      Iterator iterator = format.materials.values().iterator();
	     
		      while (iterator.hasNext()) {
		        ObjParser.ObjMaterial material = (ObjParser.ObjMaterial)iterator.next();
		        if (material.getTexturePath() != null) {
		        	String str = material.getTexturePath();
		          if (str != null) {
		        	  File textureFile = new File(str);
		            if (textureFile.exists()) {
		              Log.v("materials", "Loading texture '" + textureFile + "'...");
		              ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		              InputStream inputStream = null;
		              try {
		                inputStream = new FileInputStream(textureFile);
		                byte[] chunk = new byte[8096];
		                for (int j = inputStream.read(chunk); j != -1; j = inputStream.read(chunk)) {
		                  outputStream.write(chunk, 0, j);
		                }
		                imageData = outputStream.toByteArray();
		              }
		              catch (Exception e) {
		            	  Log.e(TAG, null, e);
		              }finally {
					try {
						inputStream.close();
						outputStream.close();
					} catch (IOException e) {
						Log.e(TAG, null, e);
					}
		              
		              }
		              if ((imageData != null) && (textureFile.getName().endsWith(".tga")))
		            {
		                int[] pixels = decodeTga(imageData);
		                int width = TgaDecoder.getWidth(imageData);
		                int height = TgaDecoder.getHeight(imageData);
		                // A collection hint before the full-size bitmap is allocated.
		                Runtime.getRuntime().gc();

		                // The sampler is given the decoded size in bytes, four per pixel, and
		                // returns an exponent. sizeFactor 2 gives a divisor of 4, so 1024×512
		                // becomes 256×128. A factor of 0 keeps the full size.
		                int sizeFactor = bitmapOptions.calculateSampleSize(4 * pixels.length);
		                int calculatedSize = 1;
		                if (sizeFactor != 0) {
		                  calculatedSize = (int)Math.pow(2.0D, sizeFactor);
		                }

		                // The pixels are full size, so the bitmap is made at full size and then scaled.
		                bitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888),
		                  width / calculatedSize, height / calculatedSize, true);
		                // Frees the raw file bytes before the next material.
		                imageData = null;
		              }
		              else {
		                BitmapFactory.Options options = bitmapOptions.decodeOptions(imageData);
		                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
		              }

		            }
		            else {
		              Log.i("Loader", "Found material(s) but no texture");
		              bitmap = null;
		            }
		          }
		          else {
		            bitmap = null;
		          }
		        }

		        // Stops at the first decoded bitmap, so later materials are never read.
		        if (bitmap != null) {
		        	ret.add(bitmap);
		          break;
		        }
		      }
	    } 
		  return ret;
	  }

	 /**
	  * Returns an empty array when TgaDecoder throws an IOException.
	  */
	 private static int[] decodeTga(byte[] data)
	  {
	    int[] pixels = new int[0];
	    try {
	      pixels = TgaDecoder.decode(data, TgaDecoder.DEFAULT);
	    } catch (IOException e) {
	    	Log.e(TAG, null, e);
	    }
	    return pixels;
	  }
}
