/*
 * Opens the device camera, shows its preview full-screen and lets the user cycle the flash mode,
 * take pictures and close the screen. Each picture is saved as a JPEG whose name starts with the
 * VIN passed in the launching intent. The capture button is turned off while a shot is in flight,
 * and the picture callback turns it back on after restarting the preview. An orientation listener
 * snaps sensor readings to 90-degree steps, sets the rotation stored with saved pictures and spins
 * the three buttons to match, carrying the previous angle in mLastRotation between events.
 */
package com.dalvanix.vinviper;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity {
	public static final String LOG_TAG = "VIN-Viper [Camera Activity]";

	private Camera mCamera;
	private CameraPreview mCameraPreview;

	private ImageView captureButton;
	private ImageView doneButton;
	private ImageView flashButton;
	/**
	 * Angle in degrees the buttons were last animated to; after each event it is stored as 0, 90,
	 * 180 or 270, though within an event it may be raised to 360 so the animation takes the short
	 * way.
	 */
	private int mLastRotation = 0;
	private int mLastRawOrientation;
	private OrientationEventListener mOrientationEventListener;

	private String vin;

	public WebView mWebView ;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		// The VIN only serves to name the saved picture files.
		vin = b.getString("vin");

		// Window features must be requested before setContentView, so this order cannot change.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera_preview);

		captureButton = (ImageView) findViewById(R.id.button_capture);
		doneButton = (ImageView) findViewById(R.id.camera_buttonDone);
		flashButton = (ImageView) findViewById(R.id.camera_buttonFlash);

		// Create an instance of Camera
		mCamera = getCameraInstance();

		// getCameraInstance turns any open failure into null, and the activity closes here before
		// any listener uses the camera.
		if (mCamera == null) {
			Toast.makeText(getApplicationContext(), "Camera is busy. Please wait and try again.",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Turns the preview image 90 degrees clockwise.
		mCamera.setDisplayOrientation(90);

		//get Camera parameters
		Camera.Parameters mCameraParameters = mCamera.getParameters();

		// A null or empty flash mode means the camera has no flash, so the button shows the
		// disabled icon; otherwise the icon mirrors the camera's current mode.
		String flashMode = mCameraParameters.getFlashMode();
		if(TextUtils.isEmpty(flashMode)) { flashButton.setImageResource(R.drawable.flash_mode_disabled); } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
			flashButton.setImageResource(R.drawable.selector_flash_mode_off);
		} else if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
			flashButton.setImageResource(R.drawable.selector_flash_mode_auto);
		} else if(flashMode.equals(Camera.Parameters.FLASH_MODE_ON)) { flashButton.setImageResource(R.drawable.selector_flash_mode_on); } else { 	// Unknown flash mode: warn.
			Toast.makeText(getApplicationContext(), "Unknown Error", Toast.LENGTH_LONG).show();
			Log.d("Flash Mode", "Unknown Error: " + flashMode);
		}

		// Create our Preview view and set it as the content of our activity.
		mCameraPreview = new CameraPreview(this, mCamera);
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(mCameraPreview);

		// Touch listener that is created but never attached
		new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
				}
				return false;
			}
		};

		// takePicture stops the preview, and mPicture restarts it once the JPEG arrives.
		captureButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored until the picture callback has restarted the preview.
				captureButton.setEnabled(false);
				mCamera.takePicture(null, null, mPicture);
			}
		});


		// Cycles off to auto, auto to on, and on back to off. The parameters are read fresh on
		// each tap, so the cycle always starts from the camera's real mode.
		flashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Get the parameters for the Camera
				Camera.Parameters mCameraParameters = mCamera.getParameters();

				String flashMode = mCameraParameters.getFlashMode();

				// 	Does this Camera support Flash? If not - warn and do nothing more
				if(TextUtils.isEmpty(flashMode))
				{
					Toast.makeText(getApplicationContext(), "Flash isn't supported on your device", Toast.LENGTH_LONG).show();
					flashButton.setImageResource(R.drawable.flash_mode_disabled);
				}
				else if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF))
				{
					mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
					flashButton.setImageResource(R.drawable.selector_flash_mode_auto);
				}
				else if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO))
				{
					mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					flashButton.setImageResource(R.drawable.selector_flash_mode_on);
				}
				else if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON))
				{
					mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					flashButton.setImageResource(R.drawable.selector_flash_mode_off);
				}
				else	// Unknown flash mode: warn.
				{
					Toast.makeText(getApplicationContext(), "Unknown Error", Toast.LENGTH_LONG).show();
					Log.d("Flash Mode", "Unknown Error: " + flashMode);
				}

				// Push the settings back to the camera
				mCamera.setParameters(mCameraParameters);
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mOrientationEventListener = new OrientationEventListener( this, SensorManager.SENSOR_DELAY_NORMAL )
		{
			public void onOrientationChanged( int orientation )
			{
				// Snap the raw orientation to a multiple of 90 degrees
				final int nRotation = getRotationFromOrientation(orientation);

				// Ignore unknown orientation
				if( orientation != OrientationEventListener.ORIENTATION_UNKNOWN )
				{
					// Worked example: with mLastRotation 270 and a raw reading of 10, nRotation is
					// 0 and becomes 360. The buttons then turn 270 to 360, one 90-degree step
					// instead of 270 degrees backwards, and mLastRotation ends as 0.
					int nNewRotation = nRotation;

					// Keep the animation on the short path across 0/360
					if( mLastRotation == 270 && nRotation == 0 )
					{
						nNewRotation = 360;
					}

					// The mirror case: with mLastRotation 0 and nRotation 270, starting from 360
					// makes the animation run 360 to 270.
					if( mLastRotation == 0 && nRotation == 270 )
					{
						mLastRotation = 360;
					}

					// Together with the swap below, this maps nRotation 0, 90, 180 and 270 to
					// picture rotations 90, 0, 270 and 180. For example, 270 gives (270+90)%360 =
					// 0, which becomes 180.
					int imageRotation = (nNewRotation + 90)%360;

					// Swap 0 and 180 for the picture rotation
					if( imageRotation == 180 )
					{
						imageRotation = 0;
					}
					else if( imageRotation == 0 )
					{
						imageRotation = 180;
					}

					// The rotation is written into the camera parameters, so it applies to
					// pictures taken after this event.
					Camera.Parameters mCameraParameters = mCamera.getParameters();
					mCameraParameters.setRotation(imageRotation);
					mCamera.setParameters(mCameraParameters);


					RotateAnimation ra = new RotateAnimation( mLastRotation, nNewRotation, // Rotate From->To
							RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f );

					// Make this a linear interpolator
					ra.setInterpolator( new LinearInterpolator() );
					// Fill-after keeps the buttons at the end angle, which matches mLastRotation,
					// so the next animation starts where this one stopped.
					ra.setFillAfter( true );
					ra.setRepeatCount( 0 );
					ra.setDuration( 1000 ); //ms

					// One animation instance drives all three buttons, so they turn together.
					doneButton.startAnimation( ra );
					captureButton.startAnimation( ra );
					flashButton.startAnimation( ra );


					// Wrap 360 back to 0
					mLastRotation = nNewRotation >= 360 ? 0 : nNewRotation;

					// Save the raw orientation value
					mLastRawOrientation = orientation;
				}

			}
		};

		mOrientationEventListener.enable();



		Log.d(LOG_TAG, "mCamera:: " + mCamera);
		Log.d(LOG_TAG, "mCameraPreview :: " + mCameraPreview);
		Log.d(LOG_TAG, "FrameLayout :: " + preview);

	}

	// Converts a raw orientation value to a rotation of 0, 90, 180 or 270 degrees
	public int getRotationFromOrientation(int orientation)
	{
		// Raw ranges map as follows: 0 to 45 and 316 to 359 give 0, 46 to 135 give 270, 136 to 225
		// give 180, and 226 to 315 give 90. For example, 100 gives 270.
		return (

				orientation <= 45 || orientation >= 316 ? 0 :

					orientation <= 135 ? 270 :

						orientation <= 225 ? 180 :

							orientation <= 315 ? 90 : -1

			);
	}

	// ****************** //
	// Orientation Events //
	// ****************** //

	@Override
	protected void onPause() {
		// Sensor events are stopped while the activity is paused or stopped and started again on
		// resume or restart.
		mOrientationEventListener.disable();

		super.onPause();
	}

	@Override
	protected void onResume() {
		mOrientationEventListener.enable();

		super.onResume();
	}

	@Override
	protected void onStop() {
		mOrientationEventListener.disable();

		super.onStop();
	}

	@Override
	protected void onRestart() {
		mOrientationEventListener.enable();

		super.onRestart();
	}

	private Camera getCameraInstance() {
		Camera c = null;

		Log.d(LOG_TAG, "getCameraInstance()Camera:: " + c);

		try {
			// Camera.open() without an argument opens the first back-facing camera and returns
			// null if there is none.
			c = Camera.open(); // attempt to get a Camera instance

			Log.d(LOG_TAG, "getCameraInstance()open:: " + c);
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}

		return c; // returns null if camera is unavailable
	}

	private File getTempMediaFile(String vin) {
		// Pictures go under the public Pictures directory in "VIN Viper/tmp". A failed mkdirs is
		// only noticed later, when opening the output stream throws FileNotFoundException.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"VIN Viper/tmp");
		mediaStorageDir.mkdirs();

		long timeStamp = System.currentTimeMillis();
		// Names join the VIN and the current time in milliseconds; for example, VIN "ABC" at 1000
		// ms gives "ABC_1000.jpg".
		File mediaFile = new File(mediaStorageDir, vin + "_" + timeStamp + ".jpg");

		return mediaFile;

	}


	/**
	 * Receives the JPEG bytes from takePicture, writes them to a new temp file and vibrates for
	 * half a second.
	 */
	Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d("taken flash", String.valueOf(camera.getParameters().getFlashMode()));
			File pictureFile = getTempMediaFile(vin);

			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrate for 500 milliseconds
			v.vibrate(500);

			if (pictureFile != null) {
				try {
					FileOutputStream fos = new FileOutputStream(pictureFile);
					try {
						fos.write(data);
					} finally {
						// Closing in finally releases the stream even when the write throws.
						fos.close();
					}
				} catch (FileNotFoundException e) {
					Toast.makeText(getApplicationContext(), "Photo could not be saved", Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(), "Photo could not be saved", Toast.LENGTH_LONG).show();
				}
				// Runs after either catch as well, so a failed save still restarts the preview and
				// re-enables capture.
				camera.startPreview();
				captureButton.setEnabled(true);
			}
		}
	};

}
