/*
 * Scans VIN barcodes with the BarcodeScanner library and returns the result to the calling
 * activity. onCreate registers and enables Code 39, Code 128, Data Matrix and QR decoding with a
 * scanning area for each, then initialises CameraManager. The camera is opened by initCamera,
 * either from onResume when the surface survived a pause or from surfaceCreated otherwise, and
 * initCamera also builds the ActivityCaptureHandler; onPause shuts the handler down and closes the
 * driver. handleDecode turns raw bytes into text, and sendDecode cleans, length-checks and
 * validates it. It either finishes with RESULT_OK and a "vin" extra or posts decode_failed to the
 * handler.
 */
package com.lormebex.cameraDemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.BarcodeScanner;
import com.lormebex.camera.CameraManager;
import com.dalvanix.vinviper.R;
import com.dalvanix.vinviper.util.VinUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. A decoded VIN is validated and returned to the calling activity.
 */
public final class ActivityCapture extends Activity implements
		SurfaceHolder.Callback{

	private static final String PACKAGE_NAME = "com.lormebex.cameraDemo";

	private static final int MAX_RESULT_IMAGE_SIZE = 150;

	public static String lastStringResult;

	private static final long VIBRATE_DURATION = 200L;

	private static final float BEEP_VOLUME = 0.10f;
	private static boolean playBeep;
	private static boolean vibrate;

	/**
	 * Null until initCamera opens the camera; onPause sets it back to null, so the next initCamera
	 * builds a new one.
	 */
	private ActivityCaptureHandler handler;

	/**
	 * Tells onResume whether the preview surface still exists, in which case surfaceCreated will
	 * not be called again.
	 */
	private boolean hasSurface;

	private View statusView;
	private View resultView;

	/**
	 * Set by handleDecode; while it is non-null, Back and Home restart the preview instead of
	 * leaving the screen.
	 */
	private byte[] lastResult;

	private static MediaPlayer mediaPlayer;

	private boolean copyToClipboard;


	private ImageView debugImage;
	
	private static final int ABOUT_ID = 1;

	private static Timer timer;

	/**
	 * Scanning areas handed to MWBsetScanningRect per symbology. onCreate gives LANDSCAPE_1D to
	 * Code 39 and 128, and FULL_2D to Data Matrix and QR.
	 */
	public static final Rect RECT_LANDSCAPE_1D = new Rect(0, 20, 100, 60);
	public static final Rect RECT_LANDSCAPE_2D = new Rect(20, 5, 60, 90);
	public static final Rect RECT_PORTRAIT_1D = new Rect(20, 0, 60, 100);
	public static final Rect RECT_PORTRAIT_2D = new Rect(20, 5, 60, 90);
	public static final Rect RECT_FULL_1D = new Rect(0, 0, 100, 100);
	public static final Rect RECT_FULL_2D = new Rect(20, 5, 60, 90);

	/**
	 * A single Toast reused by showToast, so repeated messages update one toast instead of
	 * stacking new ones.
	 */
	Toast toast = null;

	private InactivityTimer inactivityTimer;

	private final DialogInterface.OnClickListener aboutListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int i) {
		}
	};

	private final DialogInterface.OnClickListener moreListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int i) {
		}
	};

	/**
	 * Target for decode_failed messages in sendDecode; null after onPause until initCamera runs
	 * again.
	 */
	public Handler getHandler() {
		return handler;
	}

	private String versionName;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Keeps the screen awake while scanning.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);       
        setContentView(R.layout.scanner_v1);
        

        //	Register 1D codes
        BarcodeScanner.MWBregisterCode(BarcodeScanner.MWB_CODE_MASK_39, "YOUR_USERNAME_1", "YOUR_LICENSE_KEY_1");
        BarcodeScanner.MWBregisterCode(BarcodeScanner.MWB_CODE_MASK_128, "YOUR_USERNAME_2", "YOUR_LICENSE_KEY_2");

        //	Register 2D codes
        BarcodeScanner.MWBregisterCode(BarcodeScanner.MWB_CODE_MASK_DM, "YOUR_USERNAME_3", "YOUR_LICENSE_KEY_3");
		BarcodeScanner.MWBregisterCode(BarcodeScanner.MWB_CODE_MASK_QR, "YOUR_USERNAME_4", "YOUR_LICENSE_KEY_4");

		BarcodeScanner.MWBsetDirection(1);
		// OR-ing the four masks turns on all four registered symbologies at once.
		BarcodeScanner.MWBsetActiveCodes(BarcodeScanner.MWB_CODE_MASK_39 |
    			BarcodeScanner.MWB_CODE_MASK_128 |          									
    			BarcodeScanner.MWB_CODE_MASK_DM  |
    			BarcodeScanner.MWB_CODE_MASK_QR);
        BarcodeScanner.MWBsetScanningRect(BarcodeScanner.MWB_CODE_MASK_39, ActivityCapture.RECT_LANDSCAPE_1D);
        BarcodeScanner.MWBsetScanningRect(BarcodeScanner.MWB_CODE_MASK_128, ActivityCapture.RECT_LANDSCAPE_1D);
        BarcodeScanner.MWBsetScanningRect(BarcodeScanner.MWB_CODE_MASK_DM, ActivityCapture.RECT_FULL_2D);
        BarcodeScanner.MWBsetScanningRect(BarcodeScanner.MWB_CODE_MASK_QR, ActivityCapture.RECT_FULL_2D);

		BarcodeScanner.MWBsetLevel(2);
		// Initialised here so that the CameraManager.get() calls in onResume come after it.
		CameraManager.init(getApplication());
              
        resultView = findViewById(R.id.result_view);
        
        // Each new instance starts with no handler, no result and no surface.
        handler = null;
        lastResult = null;

        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    protected void onResume() {
		super.onResume();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);

		SurfaceHolder surfaceHolder = surfaceView.getHolder();

		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);

			// hide flash button if the device has no torch
			ImageButton flashButton = (ImageButton) findViewById(R.id.flash_toggle_button);
			// The torch check runs only on this path; when the surface is new, the flash button
			// stays visible.
			if(!CameraManager.get().isTorchAvailable())
			{
				flashButton.setVisibility(View.INVISIBLE);
			}
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		}
	}

    

    @Override
    protected void onPause() {
        super.onPause();
        // The handler is shut down before the camera driver is closed, then cleared so resume
        // creates a fresh one.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
		CameraManager.get().closeDriver();

        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Focus and camera keys are swallowed. Back and Home restart the preview and are consumed
		// only once a result exists; otherwise they get default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_CAMERA:
				//consume these keys
				return true;
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_HOME:
				if (lastResult != null) {
					if (handler != null) {
						handler.sendEmptyMessage(R.id.restart_preview);
					}
					return true;
				}
				break;
			default:
				break;
		}
        return super.onKeyDown(keyCode, event);
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }             
       
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

	public void surfaceCreated(SurfaceHolder holder) {
		// The guard makes initCamera run only once per surface lifetime.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}
     
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for surfaceCreated instead of opening the
        // camera on a surface that is gone.
        hasSurface = false;
     
    }  

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public void handleDecode(byte[] rawResult) {

		// Tells the inactivity timer that a decode just happened.
		inactivityTimer.onActivity();

		lastResult = rawResult;

		TextView formatTextView = (TextView) findViewById(R.id.format_text_view);
		formatTextView.setVisibility(View.VISIBLE);
		formatTextView.setText(getString(R.string.msg_default_format));

		TextView contentsTextView = (TextView) findViewById(R.id.contents_text_view);
		String displayContents = "";
		try {
			// UTF-8 is always available in Java, so the fallback loop, which maps each byte
			// straight to a char, is there only to satisfy the checked exception.
			displayContents = new String(rawResult, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			for (int i = 0; i < rawResult.length; i++) {
				displayContents += (char)rawResult[i];
			}
			e.printStackTrace();

		}

		//set the text of the result view
		contentsTextView.setText(displayContents);

		// every barcode type is handled as a VIN
		switch (BarcodeScanner.MWBgetLastType()) {
			default:
				sendDecode(displayContents);
				break;
		}
	}

	public void sendDecode(String vin) {

		Log.d("vin: ", vin);

		// Drops one leading "i" or "I", since the check ignores case.
		if (vin.toLowerCase().startsWith("i")) {
			vin = vin.substring(1);
		}

		// parse
		if (vin.length() > 17) {
			vin = vin.substring(0, 17);
		} else if (vin.length() < 17) {
			Message message = Message.obtain(getHandler(), R.id.decode_failed);
			message.sendToTarget();
			return;
		}
		Boolean isValid = true;
		try {
			// Any exception thrown by validate counts as an invalid VIN.
			VinUtility.validate(vin);
		} catch (Exception ex) {
			isValid = false;
			Log.d("problem","problem " + ex);

			//toast bad vin
			Message message = Message.obtain(getHandler(), R.id.decode_failed);
			message.sendToTarget();
		}

		if (isValid) {

			Bundle b = getIntent().getExtras();

			// Bundle.getBoolean returns false for a missing key, so vibration and sound are off
			// unless the caller asks for them.
			Boolean scannerVibration = b.getBoolean("scannerVibration");
			Boolean scannerSound = b.getBoolean("scannerSound");
			Log.d("Scanner", "SCAN COMPLETE! Vibrate: " + scannerVibration + " Sound: " + scannerSound);

			if (scannerVibration) {
				Vibrator v = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
				v.vibrate(1000);
			}

			if (scannerSound) {
				// Beeps on the alarm stream at half the maximum tone volume for 200 ms.
				final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME / 2);
				tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
				// Released once the tone has played
				new Handler().postDelayed(new Runnable() {
					public void run() {
						tg.release();
					}
				}, 200);
			}
			// send vin back to main activity
			onSubmitClick(vin);
		}
	}
    
    private void showToast(String msg, int duration)
    {
		if(toast==null)
			toast = Toast.makeText(getApplicationContext(), msg, duration);
		toast.setText(msg);
		// Shows the toast only if it is not already on screen; otherwise only its text changes.
		if(!toast.getView().isShown())
			toast.show();
    }

	private void handleFlashButton() {
		boolean isOn = CameraManager.get().isTorchOn();

		Button flashButton = (Button)findViewById(R.id.flash_toggle_button);

		if (isOn) {
			flashButton.setBackgroundResource(R.drawable.flashbutton);
		} else {
			flashButton.setBackgroundResource(R.drawable.flashbutton);
		}
	}

	/**
	 * Reads the current torch state and sets the opposite; it is public and takes a View, as a
	 * layout onClick handler needs.
	 */
	public void onFlashToggleClick(View view) {
		CameraManager.get().isTorchAvailable();
		boolean isOn = CameraManager.get().isTorchOn();
		CameraManager.get().setTorch(!isOn);
	}

	public void onSubmitClick(String vin) {
		Log.v("VIN-Viper [Decoded VIN]", vin);
		Intent databackIntent = new Intent();
		// The caller reads the VIN from the "vin" extra of the result intent.
		databackIntent.putExtra("vin", vin);
		this.setResult(Activity.RESULT_OK, databackIntent);
		this.finish();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// The desired preview size is set before openDriver, which opens the camera on the
			// given surface.
			CameraManager.setDesiredPreviewSize(800, 480);
			CameraManager.get().openDriver(surfaceHolder, false);
		} catch (IOException ioe) {
			displayFrameworkBugMessageAndExit();
			return;
		} catch (RuntimeException e) {
			displayFrameworkBugMessageAndExit();
			return;
		}
		// The handler is created only after the camera has opened, and only if none already
		// exists.
		if (handler == null) {
			handler = new ActivityCaptureHandler(this);
		}
	}

	private void displayFrameworkBugMessageAndExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage("bug");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing the dialog closes the activity, because scanning cannot go on without
				// a camera.
				finish();
			}
		});
		builder.show();
	}

    public void onCancelClick(View view) {
		// Returns RESULT_CANCELED with no VIN.
		setResult(RESULT_CANCELED);
		this.finish();
	}

}
