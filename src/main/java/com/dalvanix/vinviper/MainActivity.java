package com.dalvanix.vinviper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lormebex.cameraDemo.ActivityCapture;

/**
 * The app's start: scans a VIN, then opens the photo screen for it. A cancelled scan ends the app.
 */
public class MainActivity extends Activity {
	private static final int SCAN_VIN = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A scan is already running when the activity is made again.
		if (savedInstanceState == null) {
			Intent scan = new Intent(this, ActivityCapture.class);
			scan.putExtra("scannerVibration", true);
			scan.putExtra("scannerSound", true);
			startActivityForResult(scan, SCAN_VIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SCAN_VIN && resultCode == RESULT_OK) {
			Intent photos = new Intent(this, CameraActivity.class);
			photos.putExtra("vin", data.getStringExtra("vin"));
			startActivity(photos);
		}
		finish();
	}
}
