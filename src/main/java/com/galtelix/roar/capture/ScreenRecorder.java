package com.galtelix.roar.capture;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtelix.roar.controller.RenderCallback;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.m4m.IProgressListener;
import org.m4m.android.graphics.EglUtil;
import org.m4m.android.graphics.FrameBuffer;
import org.m4m.android.graphics.FullFrameTexture;
import org.m4m.domain.Resolution;

/**
 * Records GL frames into temp.mp4 in the app files directory. startRecording() and stopRecording() only post
 * messages, so the recorder itself starts and stops on the handler's thread. drawFrame runs once
 * per rendered frame.
 */
public class ScreenRecorder {

	private static final String LOG_TAG = "c";
	
	private final FrameBuffer frameBuffer = new FrameBuffer(EglUtil.getInstance()); 
	private final VideoCapturer recorder;
	
	private final File outputFile;
	private FullFrameTexture frameTexture;
	
	private boolean recordAudio;
	
	private final Rect viewport = new Rect();
	
	private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private final AtomicBoolean writing = new AtomicBoolean(false);
    private final AtomicBoolean pendingStop = new AtomicBoolean(false);

	private WeakReference<IProgressListener> listenerRef;
	
	/**
	 * Only onMediaStop() is forwarded, and only while listenerRef holds a live listener. All other callbacks
	 * are ignored.
	 */
	private IProgressListener nullListener = new IProgressListener() {
		
		@Override
		public void onMediaStop() {			
				if (listenerRef != null)
				{
					IProgressListener l = listenerRef.get();
					if (l != null)
						l.onMediaStop();
				}			
		}
		
		@Override
		public void onError(Exception e) {}
		@Override
		public void onMediaProgress(float progress) {}
		@Override
		public void onMediaStart() {}
		@Override
		public void onMediaDone() {}
		@Override
		public void onMediaPause() {}
				
	};
	
	/**
	 * Bound to the looper of the thread that constructs this object. Message 1 stops the recorder
	 * and message 2 starts it.
	 */
	private final Handler handler = new Handler() {
       
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            switch (msg.what) {
			case 1:
				recorder.stop();				
				break;
			case 2:
				try {
					String path = outputFile.getPath();			
					recorder.start(path, recordAudio);
					 
				} catch (IOException e) {
					// A failed start is only logged. The caller of startRecording() is not told.
					Log.e(LOG_TAG, null, e);					
				}
				
				break;
			default:
				break;
			}
        }
    };
	
	
	public ScreenRecorder(Context context, IProgressListener listener) {
		if (listener == null)
			listener = nullListener;
		recorder = new VideoCapturer(context, listener);
		
		// Fixed name, so every recording replaces the previous one. startRecording() deletes the old file
		// first.
		outputFile = new File(context.getFilesDir(), "temp.mp4");
	}
	
	public Uri getRecordedVideoUri() {
		return Uri.fromFile(outputFile);
	}
	
	/**
	 * The previous frame texture is released before a new one is made. ArRenderer calls this for each
	 * new GL surface.
	 */
	public void reset() {
		
		if (frameTexture != null)
		{
			frameTexture.release();
			frameTexture = null;
		}
		
		frameTexture =  new FullFrameTexture();
	}
	
	public void setVideoFormat(int width, int height, int framerate) {
		if (recorder == null)
			return;
		recorder.configure(width, height, framerate, 3000);
		
	}
	
	public void setResolution(int width, int height) {
		frameBuffer.setResolution(new Resolution(width, height));
		
		viewport.left = 0;
		viewport.top = 0;
		// The viewport uses the recorder's configured frame size, not the arguments. The arguments
		// only size the frame buffer.
		viewport.bottom = recorder.getFrameHeight();
		viewport.right = recorder.getFrameWidth();
		
	}
	
	public boolean isRecording() {
		return recorder.isStarted();
	}
	
	public void startRecording() throws IOException {
			if (outputFile.exists())
				outputFile.delete();
			
			if (recorder == null)
				return;
			
			stopRequested.set(false);
			handler.sendEmptyMessage(2);
	}
	
	public void stopRecording() {
			if (recorder == null || !isRecording()) 
				return;
			
	            if (writing.get()) { // a frame is being written, stop after it
	                pendingStop.set(true);
	            } else {
	            	stopRequested.set(true);
	            	// send async message
	            	handler.sendEmptyMessage(1);
	            }        
	}
	
	/**
	 * Returns true when the frame was drawn here or a pending stop was just issued. Returns false
	 * when the caller must render the frame itself.
	 */
	public boolean drawFrame(RenderCallback renderCallback) {
		
		if (!stopRequested.get()) {
            boolean enc = recorder.isStarted();
            if (enc) {
                // While this is set, stopRecording() only marks pendingStop, so the stop message is never
                // sent in the middle of a frame.
                writing.set(true);

                frameBuffer.bind();
                
                // The callback runs between frameBuffer.bind() and frameBuffer.unbind(). Then
                // frameTexture.draw(frameBuffer.getTexture()) is issued twice: once on the current surface, and once
                // inside the capture frame below.
                renderCallback.onFrameReady();
            
                frameBuffer.unbind();
                    frameTexture.draw(frameBuffer.getTexture());

                // Checked again because stopRecording() may have run on another thread during the callback.
                if (!stopRequested.get()) {
                    // draw the frame stored in the texture to the video encoder's surface
                    if (recorder.beginCaptureFrame()) {
                        // Clear and viewport apply to the encoder surface and use the recorder's
                        // frame size.
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                        
                        GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
                                                
                        frameTexture.draw(frameBuffer.getTexture());
                        recorder.endCaptureFrame();
                    }
                }
                writing.set(false);
            }

            // A stop deferred by stopRecording() during writing is issued here, once the frame is complete.
            if(pendingStop.get()) {
                stopRequested.set(true);
                pendingStop.set(false);
                handler.sendEmptyMessage(1);
                return true;
            }
            return enc;
        } else {
            return false;
        }
		
	}

	public void setAudioEnabled(boolean record) {
		recordAudio = record;		
	}
}
