/*
 * Plays video into a GL texture. bindTexture() with the caller's GL texture id creates the
 * SurfaceTexture, and load() plays the file into it. On each frame, updateAndGetTextureId() takes
 * in the newest video frame and returns the id to draw.
 */
package com.galtelix.roar.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.galtelix.roar.player.BasePlayer;
import com.galtelix.roar.player.core.ExoPlayerWrapper;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Plays a video file into a SurfaceTexture built on a GL texture id given by the caller. surfaceLock
 * guards surfaceTexture and textureId across load, frame updates, rebinding and release.
 */
public class VideoTextureHelper extends BasePlayer{

	private SurfaceTexture surfaceTexture = null;
	/**
	 * It is 0 until the first bind and -1 after unload(). bindTexture() compares the new id
	 * against it to decide whether to rebuild the SurfaceTexture.
	 */
	private int textureId = 0;
	private ReentrantLock surfaceLock = null;
	
	public VideoTextureHelper() {
		surfaceLock = new ReentrantLock();
	}

	@Override
	protected ExoPlayerWrapper createPlayer(Context context, String fileName, boolean loop) {
		// The player draws into a Surface over the current surfaceTexture, so the texture must
		// exist; load() checks that first.
		return new ExoPlayerWrapper(context, new Surface(surfaceTexture), fileName,loop);
	}

	
	@Override
	public boolean load(final Context context, final String fileName, final boolean playWhenReady, final boolean looping, final int seekPosition) {
		// Fails before any bindTexture() call or after release(), since both leave surfaceTexture
		// null.
		if (surfaceTexture == null)
		{
			Log.d("VideoPlayerHelper","Can't load file to ON_TEXTURE because the Surface AbsTexture is not ready");
			return false;
		}

		surfaceLock.lock();
		boolean res = super.load(context,fileName, playWhenReady,looping,seekPosition);		
		surfaceLock.unlock();		
		return res;
	}

	
	@Override
	public boolean unload()
	{		
		// Unlike the other changes to the texture state, this one is made without taking
		// surfaceLock.
		textureId = -1;
		return super.unload();
	}
	
	
	@SuppressLint("NewApi") 
	public int updateAndGetTextureId() {
		// -1 is returned when there is no SurfaceTexture.
		int vTextureId = -1;		
		surfaceLock.lock();
		if (surfaceTexture != null)
		{
			// A new frame is taken in only while the base player reports state 3; otherwise the
			// last frame stays in the texture. updateTexImage() must run on the thread that owns
			// the GL context of the texture.
			if (super.getState() == 3){
				surfaceTexture.updateTexImage();
			}			
			vTextureId = textureId;						
		}
		surfaceLock.unlock();
		return vTextureId ;
	}
	
	public void bindTexture(int currentTextureID) {
		
		if (currentTextureID != textureId)
		{			
			surfaceLock.lock();
			// The old SurfaceTexture is released before the new one is built on the new id.
			if (surfaceTexture != null) surfaceTexture.release();
			surfaceTexture = new SurfaceTexture(currentTextureID);
			textureId = currentTextureID;
			surfaceLock.unlock();
		}
	}
	
	@Override
	public boolean release() {
		surfaceLock.lock();
		if (surfaceTexture != null) surfaceTexture.release();
		surfaceTexture = null;	
		surfaceLock.unlock();
		super.release();
		return true;
	}
}
