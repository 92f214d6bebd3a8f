/*
 * Holds an image as RGBA bytes in a native-order direct buffer, with rows stored bottom-up, ready
 * to upload to GL. Bitmaps and Drawables are turned into ARGB pixel arrays and pass through
 * loadPixels. status starts at -1, becomes 0 once pixel data is stored, and is set to other values
 * by callers, for example 1 by TexturedQuad after its GL setup. textureIds is a one-slot array
 * that GL code fills in place.
 */
package com.galtelix.roar.vuforia.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class Texture
{
  private static final String TAG = "a";
  private int width;
  private int height;
  private int channels;
  private ByteBuffer data;
  protected int[] textureIds = new int[1];
  /**
   * Atomic, so loader threads and the render thread see each other's status changes.
   */
  private AtomicInteger status = new AtomicInteger(-1);

  
  
  public int getStatus() {return this.status.get();}

  public void setStatus(int newStatus) {this.status.set(newStatus);}

  public void loadDrawable(Drawable drawable)
  {
    // Rasterises at the drawable's intrinsic size. Bitmap.createBitmap throws if either size is
    // zero or less.
    Bitmap bitmap = Bitmap.createBitmap(
      drawable.getIntrinsicWidth(), 
      drawable.getIntrinsicHeight(), 
      Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.draw(canvas);
    loadBitmap(bitmap);
  }

  public void loadBitmap(Bitmap bitmap)
  {
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()]	;
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, 
      bitmap.getWidth(), bitmap.getHeight());
    loadPixels(pixels, bitmap.getWidth(), bitmap.getHeight())	;
  }

  public void loadPixels(int[] pixels, int width, int height)
  {
    int count = width * height;
    byte[] bytes = new byte[count * 4];
    // ARGB ints to RGBA bytes
    for (int i = 0; i < count; i++)
    {
      int j = pixels[i];
      // Moves alpha from the top byte to the last: 0x80FF2040 becomes the bytes FF, 20, 40, 80.
      bytes[(i * 4)] = ((byte)(j >>> 16));
      bytes[(i * 4 + 1)] = ((byte)(j >>> 8));
      bytes[(i * 4 + 2)] = ((byte)j);
      bytes[(i * 4 + 3)] = ((byte)(j >>> 24));
    }

    this.width = width;
    this.height = height;
    this.channels = 4;
    ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
    int k = this.width * this.channels;

    // rows are stored bottom-up
    for (int m = 0; m < this.height; m++)
    {
      // Flips rows vertically. With height 3, buffer row 0 takes source row 2 and buffer row 2
      // takes source row 0.
      buffer.put(bytes, (this.height - 1 - m) * k, k);
    }

    // Rewinds so readers start at the first byte rather than at the end of the writes.
    buffer.rewind();
    this.data = buffer;
    this.status.set(0);
  }
  public int[] getTextureIds() {return this.textureIds;}

  public int getHeight() {return this.height;}

  public int getWidth() {return this.width;}
  
  public ByteBuffer getData() {return this.data;}

  public boolean isEmpty() {return this.data == null;}

  public String toString()
  {
    return "AbsTexture{mWidth=" + this.width + "" +
      ", mHeight=" + this.height + "" +
      ", mChannels=" + this.channels + "" +
      ", mData=" + this.data + "" +
      ", mTextureID=" + Arrays.toString(this.textureIds) + "" +
      ", mStatus=" + this.status + "" +
      '}';
  }
}
