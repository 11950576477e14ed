package com.dalvanix.vinviper;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of the camera it is given and releases that camera when the surface is
 * destroyed. After that, the activity's Camera reference can no longer be used.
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
		// Stop the preview and release the camera
		this.getHolder().removeCallback(this);
		mCamera.stopPreview();
		mCamera.release();
	}

}
