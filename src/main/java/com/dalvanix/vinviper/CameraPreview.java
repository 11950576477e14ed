package com.dalvanix.vinviper;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of the camera it is given, stops it while the surface is gone and starts it
 * again when the surface comes back. The camera is released when the view leaves its window, as
 * the activity is destroyed.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	public static final String LOG_TAG = "CameraPreview";

	private SurfaceHolder mSurfaceHolder;
	private Camera mCamera;
	private boolean isPreviewRunning = false;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		
		mCamera = camera;
		Log.d("VIN-Viper [Camera]", "mCamera :: " + mCamera);
		
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		Log.d("VIN-Viper [Camera]", "mSurfaceHolder :: " + mSurfaceHolder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		try {			
			// The preview display must be attached before startPreview.
			mCamera.setPreviewDisplay(surfaceHolder);
			Log.d("VIN-Viper [Camera]", "surfaceCreated (setPreview) :: " + mCamera);
			
			mCamera.startPreview();
			Log.d("VIN-Viper [Camera]", "surfaceCreated (startPreview) :: " + mCamera);
			
			isPreviewRunning = true;
		} catch (IOException e) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Stop the preview; surfaceCreated starts it again when the user comes back
		mCamera.stopPreview();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Destroys the surface first if it is still there, then releases the camera
		super.onDetachedFromWindow();
		mCamera.release();
	}

}
