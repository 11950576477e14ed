package com.lormebex.cameraDemo;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lormebex.BarcodeScanner;
import com.lormebex.camera.CameraManager;
import com.dalvanix.vinviper.R;

/**
 * The scanner's decode loop. Preview frames are decoded on a thread of their own; a result goes
 * to the activity, and no result asks the camera for the next frame.
 */
public final class ActivityCaptureHandler extends Handler {

	private final ActivityCapture activity;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;

	ActivityCaptureHandler(ActivityCapture activity) {
		this.activity = activity;

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				}
			}
		};

		CameraManager.get().startPreview();
		CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.decode_succeeded) {
			activity.handleDecode((byte[]) message.obj);
		} else if (message.what == R.id.decode_failed || message.what == R.id.restart_preview) {
			CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
		}
	}

	/**
	 * Runs on the decode thread. A preview frame's first width x height bytes are its grey image.
	 */
	private void decode(byte[] data, int width, int height) {
		byte[] rawResult = BarcodeScanner.MWBscanGrayscaleImage(data, width, height);
		if (rawResult != null) {
			Message.obtain(this, R.id.decode_succeeded, rawResult).sendToTarget();
		} else {
			Message.obtain(this, R.id.decode_failed).sendToTarget();
		}
	}

	/**
	 * Stops the preview, ends the decode thread and waits for it, and drops pending results.
	 */
	public void quitSynchronously() {
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// continue
		}
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}
}
