/*
 * Starts the app as the launcher would and checks MainActivity's two outcomes: a scan answered
 * with a VIN opens the photo screen for that VIN, and a cancelled scan starts nothing more. In
 * both the launched activity must finish.
 */
package com.dalvanix.vinviper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lormebex.cameraDemo.ActivityCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts the manifest's launcher activity as the launcher does. */
	private static Activity launch() throws ClassNotFoundException {
		// The activity is found through the manifest's launch intent, not named here, so the tests
		// follow whichever activity the launcher would start.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dalvanix.vinviper");
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	@Test
	public void launchScansThenOpensPhotosForTheVin() throws Exception {
		Activity activity = launch();
		ShadowActivity main = shadowOf(activity);

		ShadowActivity.IntentForResult scan = main.getNextStartedActivityForResult();
		assertEquals(ActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
		assertTrue(scan.intent.getBooleanExtra("scannerVibration", false));
		assertTrue(scan.intent.getBooleanExtra("scannerSound", false));

		// The scan is answered with RESULT_OK and a "vin" extra; onActivityResult copies that
		// extra into the intent for CameraActivity.
		main.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("vin", "1HGCM82633A004352"));
		Intent photos = main.getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), photos.getComponent().getClassName());
		assertEquals("1HGCM82633A004352", photos.getStringExtra("vin"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelledScanEndsTheApp() throws Exception {
		Activity activity = launch();
		ShadowActivity main = shadowOf(activity);

		// The queued scan intent is answered with RESULT_CANCELED and null data; onActivityResult
		// reads data only on RESULT_OK, so the null is never touched and nothing is started before
		// finish().
		main.receiveResult(main.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(main.getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}
}
