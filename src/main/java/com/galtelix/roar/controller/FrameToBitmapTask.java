/*
 * Turns pixels read by glReadPixels into an opaque ARGB bitmap with its rows flipped top to
 * bottom, then blurs it if the context is still alive. ArRenderer runs it on its executor after
 * each capture.
 */
package com.galtelix.roar.controller;

import android.content.Context;
import android.graphics.Bitmap;

import com.galtelix.roar.helpers.BitmapBlur;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

class FrameToBitmapTask implements Callable<Bitmap> {

	private int[] pixels;
	private WeakReference<Context> contextRef;
	private int width;
	private int height;
	private int[] argbBuffer;

	@Override
	public Bitmap call() throws Exception {
		return this.convertToBitmap();
	}
	
	public FrameToBitmapTask(Context context, int width, int height, int[] pixels) {
		this.pixels = pixels;
		this.argbBuffer = new int[width*height];
		this.width = width;
		this.height = height;
		this.contextRef = new WeakReference<Context>(context);
    }
	
	public Bitmap convertToBitmap() throws Exception {
		
		// The problem is that the bitmap is inverted and the colours are messed up
         
         //an invers loop fixes this
        for(int y= 0; y< height; y++) {
                 for(int x=0;x < width; x++) {
                     // Red comes from the low byte and blue from bits 16 to 23, then the channels
                     // are repacked as ARGB with alpha forced to 255. For example, 0x00332211
                     // becomes 0xFF112233. Row y is written to row height-1-y, because GL rows
                     // start at the bottom.
                     int pix = pixels[y*width+x];
                     //collect pixel read from the OpenGL surface
                     int b = (pix >> 16) & 0xFF;
                     int g = (pix >>  8) & 0xFF;
                     int r = (pix >>  0) & 0xFF;
                     //join pixel to opaque ARGB layout
                     argbBuffer[(height-y-1) * width + x] =
                         (r << 16) | (g << 8) | (b << 0) | 0xff << 24;
                     
                }
        }
		// The array belongs to ArRenderer and is reused for later captures, so only the reference
		// is dropped here.
		pixels = null;
        Bitmap bitmap = Bitmap.createBitmap(argbBuffer, width, height, Bitmap.Config.ARGB_8888);		
		argbBuffer = null;
		
		
		Context context = contextRef.get();
		   
		if (context != null) {
			Bitmap tmp  = bitmap;
			// The unblurred bitmap is recycled after blurring. If the context has been collected,
			// it is returned unblurred instead.
			bitmap = BitmapBlur.blurBitmap(context, bitmap);
			if (tmp != null)
				tmp.recycle();
		} 
		
		return bitmap;
	
	}
		
    
}
