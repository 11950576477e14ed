/*
 * Runs the scanner screen under Robolectric with its decode loop and checks the loop, the camera
 * it opens, the VIN it returns, the torch button, keys, cancel and the inactivity close. open()
 * starts the activity with sound and vibration and hands it the surface itself. Frames are decoded
 * on the handler's own thread, so assertFrameRequested polls until the loop's next request reaches
 * the camera. MWBscanGrayscaleImage returns null for every image, so a real frame always ends in
 * decode_failed; decoded() sends a result to the handler directly.
 */
package com.lormebex.cameraDemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.dalvanix.vinviper.CameraActivityTest;
import com.dalvanix.vinviper.R;
import com.lormebex.camera.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivityCaptureTest {

	private ActivityController<ActivityCapture> controller;
	private ActivityCapture activity;

	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCapture.class)
				.putExtra("scannerVibration", true)
				.putExtra("scannerSound", true);
		controller = Robolectric.buildActivity(ActivityCapture.class, intent).setup();
		activity = controller.get();
		SurfaceView surface = activity.findViewById(R.id.preview_view);
		// Robolectric makes no surface, so the test calls the activity's surfaceCreated with the
		// view's holder itself.
		activity.surfaceCreated(surface.getHolder());
	}

	private static Camera camera() {
		// CameraManager keeps its camera in a private field, read here by reflection.
		return ReflectionHelpers.getField(CameraManager.get(), "camera");
	}

	private static Camera.PreviewCallback frameRequest() {
		// The one-shot callback the camera shadow is holding, or null once it has been cleared.
		return ReflectionHelpers.getField(shadowOf(camera()), "previewCallback");
	}

	/** Waits until the decode loop asks the camera for a frame; a real one-shot request is used up by its frame. */
	private static void assertFrameRequested() throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds; each idles the main looper so that a
		// decode_failed posted from the decode thread is handled and asks for the next frame.
		for (int i = 0; i < 500 && frameRequest() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(frameRequest());
		// Clearing the request means the next call passes only on a new one.
		camera().setOneShotPreviewCallback(null);
	}

	private void decoded(String text) {
		activity.getHandler().obtainMessage(R.id.decode_succeeded, text.getBytes()).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensTheCameraAndDecodesFramesInALoop() throws Exception {
		// Sizes are added before open() so openDriver's nearest-size search sees them; it sums the
		// width and height gaps to the desired size and is expected to pick 640 x 480.
		Camera.Parameters parameters = Camera.open().getParameters();
		shadowOf(parameters).addSupportedPreviewSize(1280, 720);
		shadowOf(parameters).addSupportedPreviewSize(640, 480);
		shadowOf(parameters).addSupportedPreviewSize(320, 240);
		open();

		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(640, parameters.getPreviewSize().width);
		assertEquals(480, parameters.getPreviewSize().height);
		// Kept before assertFrameRequested clears it, so a frame can be fed through the loop's own
		// callback.
		Camera.PreviewCallback request = frameRequest();
		assertFrameRequested();

		// 640 x 480 x 3 / 2 = 460800 bytes, a full NV21 frame; the callback posts it to the decode
		// thread, the scan gives null, decode_failed follows and a new frame must be requested.
		request.onPreviewFrame(new byte[640 * 480 * 3 / 2], camera());
		assertFrameRequested();
		assertFalse(activity.isFinishing());
	}

	@Test
	@Config(shadows = CameraActivityTest.BusyCamera.class)
	public void cameraThatCannotOpenShowsTheDialogAndItsOkCloses() {
		// Camera.open throws here; a dialog is expected instead of a close, and only its OK button
		// finishes the activity, once the main looper has run.
		open();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void decodedVinIsCheckedThenReturned() throws Exception {
		open();
		assertFrameRequested();

		// A short text, then a full VIN with a wrong check digit: each must be turned down with a
		// new frame request and no finish.
		decoded("I1HGCM");
		assertFrameRequested();
		decoded("1HGCM82643A004352");
		assertFrameRequested();
		assertFalse(activity.isFinishing());

		decoded("I1HGCM82633A004352X");
		assertEquals("I1HGCM82633A004352X", ((TextView) activity.findViewById(R.id.contents_text_view)).getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("1HGCM82633A004352", shadowOf(activity).getResultIntent().getStringExtra("vin"));
		assertTrue(activity.isFinishing());
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void flashButtonTogglesTheTorchAndIsHiddenWithoutOne() {
		Camera.Parameters parameters = Camera.open().getParameters();
		// Torch is among the supported modes, so isTorchAvailable is true and the button must
		// switch between torch and off.
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		open();
		View flash = activity.findViewById(R.id.flash_toggle_button);

		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());

		// Each resume must check torch support again: the button stays visible while torch is
		// supported and turns invisible once only off is left.
		controller.pause().resume();
		assertEquals(View.VISIBLE, flash.getVisibility());
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
		controller.pause().resume();
		assertEquals(View.INVISIBLE, flash.getVisibility());
	}

	@Test
	public void keysAndCancel() throws Exception {
		open();
		assertFrameRequested();
		// The camera and focus keys must be consumed.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_FOCUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS)));

		decoded("1HGCM");
		assertFrameRequested();
		// Back must be consumed without closing, and scanning goes on with a new frame request.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFrameRequested();
		assertFalse(activity.isFinishing());

		ArrayList<View> cancel = new ArrayList<>();
		// The cancel button is found by its text; clicking it must give RESULT_CANCELED and
		// finish.
		activity.getWindow().getDecorView().findViewsWithText(cancel, "Cancel", View.FIND_VIEWS_WITH_TEXT);
		cancel.get(0).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closesAfterFiveMinutesWithoutActivity() {
		open();

		// InactivityTimer waits 5 x 60 x 1000 = 300000 ms on the main looper from when it is made:
		// four minutes of looper time leave the activity open, the fifth closes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(activity.isFinishing());
	}
}
