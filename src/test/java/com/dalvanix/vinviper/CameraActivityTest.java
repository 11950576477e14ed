/*
 * Drives the photo screen under Robolectric and checks what it does: the preview and flash icon it
 * opens with, the toast and close when the camera is held elsewhere, the photo it writes and the
 * preview it restarts, the flash cycle, the release of the camera, and the rotation it takes from
 * the accelerometer. open() builds the activity with a VIN, reads its camera and preview view, and
 * fires surfaceCreated itself, so each test that needs a running preview calls it first. Surface
 * loss after pause and stop is fired by hand in the same way.
 */
package com.dalvanix.vinviper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	/**
	 * Sent as the "vin" extra and expected at the start of each photo's name; it passes
	 * VinUtility.validate, whose check digit for it is the 3 in position 9.
	 */
	private static final String VIN = "1HGCM82633A004352";

	/** A camera that another app holds: Camera.open throws. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/**
		 * Replacing the static Camera.open lets a test reach the path where no camera can be had;
		 * ActivityCaptureTest uses this shadow too.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/**
	 * Set by open(); later steps of a test drive pause, stop, restart and destroy through it.
	 */
	private ActivityController<CameraActivity> controller;
	private CameraActivity activity;
	private Camera camera;
	private CameraPreview preview;

	private static Intent intent() {
		return new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("vin", VIN);
	}

	private void open() {
		controller = Robolectric.buildActivity(CameraActivity.class, intent()).setup();
		activity = controller.get();
		// Read by reflection from the activity's mCamera field, so the assertions look at the very
		// camera object the activity opened.
		camera = ReflectionHelpers.getField(activity, "mCamera");
		// The preview is expected as the first child of the camera_preview frame.
		preview = (CameraPreview) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
		// Robolectric makes no real surface, so surfaceCreated is called on each callback the
		// preview's holder has, as a new surface would.
		for (SurfaceHolder.Callback callback : callbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
	}

	private ArrayList<SurfaceHolder.Callback> callbacks() {
		// A copy, so a callback that adds or removes a callback while a loop runs does not change
		// the list being walked.
		return new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks());
	}

	private int flashIcon() {
		ImageView flash = activity.findViewById(R.id.camera_buttonFlash);
		// The resource id the flash button's current drawable was made from, as Robolectric's
		// drawable shadow records it.
		return shadowOf(flash.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensWithPreviewAndFlashIcon() {
		open();

		// The preview must fill its frame, be running, and start in auto flash mode with the
		// matching icon.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, preview.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, preview.getLayoutParams().height);
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.selector_flash_mode_auto, flashIcon());
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void busyCameraGivesToastAndCloses() {
		// Only create() runs, so the toast and the finish are expected from creation alone, before
		// any start or resume.
		CameraActivity busy = Robolectric.buildActivity(CameraActivity.class, intent()).create().get();

		assertEquals("Camera is busy. Please wait and try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(busy.isFinishing());
	}

	@Test
	public void captureWritesTheJpegAndRestartsThePreview() throws Exception {
		open();
		// Begins with the JPEG start marker FF D8 and ends with the end marker FF D9, with three
		// bytes between.
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };

		activity.findViewById(R.id.button_capture).performClick();
		// The preview is stopped as a camera does when it takes a picture, and the test hands the
		// bytes to the activity's callback itself; the asserts then show whether that callback
		// starts the preview again.
		camera.stopPreview();
		activity.mPicture.onPictureTaken(jpeg, camera);

		File tmp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VIN Viper/tmp");
		boolean written = false;
		// Every file in the tmp folder must be named VIN_digits.jpg, and written records whether
		// at least one holds the same bytes.
		for (File file : tmp.listFiles()) {
			assertTrue(file.getName(), file.getName().matches(VIN + "_\\d+\\.jpg"));
			written |= Arrays.equals(jpeg, Files.readAllBytes(file.toPath()));
		}
		assertTrue(written);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// A saved photo is expected to give a 500 ms vibration.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void photoThatCannotBeWrittenGivesToast() throws Exception {
		open();
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// A plain file where the tmp folder should be keeps that folder from being made, so the
		// photo has nowhere to go.
		new File(pictures, "VIN Viper").mkdirs();
		new File(pictures, "VIN Viper/tmp").createNewFile();

		// No picture bytes are delivered here: the toast is expected from the click alone, and the
		// preview must still be running.
		activity.findViewById(R.id.button_capture).performClick();

		assertEquals("Photo could not be saved", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void flashCyclesAndNoFlashGivesToast() {
		open();
		ImageView flash = activity.findViewById(R.id.camera_buttonFlash);

		// From auto, each click must move to the next mode in this order, on, off, auto, and set
		// the matching icon.
		String[] modes = { Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO };
		int[] icons = { R.drawable.selector_flash_mode_on, R.drawable.selector_flash_mode_off, R.drawable.selector_flash_mode_auto };
		for (int i = 0; i < modes.length; i++) {
			flash.performClick();
			assertEquals(modes[i], camera.getParameters().getFlashMode());
			assertEquals(icons[i], flashIcon());
		}

		// With the flash-mode key removed getFlashMode has nothing to give, and the next click is
		// then expected to report no flash and show the disabled icon.
		camera.getParameters().remove("flash-mode");
		flash.performClick();
		assertEquals("Flash isn't supported on your device", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.flash_mode_disabled, flashIcon());
	}

	@Test
	public void doneClosesAndTheGoneSurfaceReleasesTheCamera() {
		open();

		// Done only finishes; the camera goes in two later steps: the destroyed surface stops the
		// preview, and destroy releases the camera.
		activity.findViewById(R.id.camera_buttonDone).performClick();
		assertTrue(activity.isFinishing());

		controller.pause().stop();
		for (SurfaceHolder.Callback callback : callbacks()) {
			callback.surfaceDestroyed(preview.getHolder());
		}
		assertFalse(shadowOf(camera).isPreviewing());
		controller.destroy();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void leavingAndComingBackRestartsThePreview() {
		open();

		// The same stop and surface loss as above, but the activity comes back instead of being
		// destroyed: the camera read at open must not be released, and the new surface must
		// restart its preview.
		controller.pause().stop();
		for (SurfaceHolder.Callback callback : callbacks()) {
			callback.surfaceDestroyed(preview.getHolder());
		}
		controller.restart().start().resume();
		for (SurfaceHolder.Callback callback : callbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}

		assertFalse(shadowOf(camera).isReleased());
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void turningThePhoneRotatesButtonsAndPicture() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before open so the activity finds an accelerometer when it is set
		// up.
		shadowOf(sensors).addSensor(accelerometer);
		open();
		// Bands of the orientation angle: 20 gives 0, 100 gives 270, 200 gives 180 and 300 gives
		// 90.
		assertEquals(0, activity.getRotationFromOrientation(20));
		assertEquals(270, activity.getRotationFromOrientation(100));
		assertEquals(180, activity.getRotationFromOrientation(200));
		assertEquals(90, activity.getRotationFromOrientation(300));

		// Gravity along the x axis: the phone is turned onto its side, orientation 270.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0, 0 }).build());
		// At orientation 270 the picture rotation set on the camera must be 0, and each of the
		// three buttons gets an animation to turn it.
		assertEquals(0, shadowOf(camera.getParameters()).getRotation());
		assertNotNull(activity.findViewById(R.id.button_capture).getAnimation());
		assertNotNull(activity.findViewById(R.id.camera_buttonDone).getAnimation());
		assertNotNull(activity.findViewById(R.id.camera_buttonFlash).getAnimation());

		// Upright: orientation 0.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.8f, 0 }).build());
		// Upright, at orientation 0, the expected picture rotation is 90.
		assertEquals(90, shadowOf(camera.getParameters()).getRotation());
	}
}
