package com.lormebex.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Owns the scanner's camera: opens it on a preview surface, runs its preview and torch, and hands
 * preview frames to the decode loop one at a time.
 */
public final class CameraManager {

	private static CameraManager cameraManager;

	private static int desiredWidth;
	private static int desiredHeight;

	private Camera camera;
	private boolean previewing;

	/**
	 * Makes a new manager, with no camera open, for the activity being created.
	 */
	public static void init(Context context) {
		cameraManager = new CameraManager();
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/**
	 * The size that openDriver asks for, or the supported preview size nearest to it.
	 */
	public static void setDesiredPreviewSize(int width, int height) {
		desiredWidth = width;
		desiredHeight = height;
	}

	/**
	 * Opens the camera unless it is open already and shows its preview on the holder. A portrait
	 * screen turns the preview 90 degrees; a landscape one shows it as the camera gives it.
	 */
	public void openDriver(SurfaceHolder holder, boolean portrait) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			// Camera.open gives null when the device has no back-facing camera.
			if (camera == null) {
				throw new IOException("No camera");
			}
		}
		camera.setPreviewDisplay(holder);
		camera.setDisplayOrientation(portrait ? 90 : 0);

		Camera.Parameters parameters = camera.getParameters();
		Camera.Size nearest = null;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				if (nearest == null || distance(size) < distance(nearest)) {
					nearest = size;
				}
			}
		}
		if (nearest != null) {
			parameters.setPreviewSize(nearest.width, nearest.height);
			camera.setParameters(parameters);
		}
	}

	private static int distance(Camera.Size size) {
		return Math.abs(size.width - desiredWidth) + Math.abs(size.height - desiredHeight);
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Hands the next preview frame to the handler as the message: the frame's bytes in obj, its
	 * width in arg1 and its height in arg2.
	 */
	public void requestPreviewFrame(final Handler handler, final int message) {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				public void onPreviewFrame(byte[] data, Camera camera) {
					Camera.Size size = camera.getParameters().getPreviewSize();
					handler.obtainMessage(message, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}

	public boolean isTorchAvailable() {
		if (camera == null) {
			return false;
		}
		List<String> modes = camera.getParameters().getSupportedFlashModes();
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public boolean isTorchOn() {
		return camera != null
				&& Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
	}

	public void setTorch(boolean on) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
	}
}
