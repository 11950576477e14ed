package com.lormebex.cameraDemo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the activity after some minutes without activity. The count starts when the timer is
 * made, and each onActivity() starts it again.
 */
final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finisher;

	InactivityTimer(final Activity activity) {
		finisher = new Runnable() {
			public void run() {
				activity.finish();
			}
		};
		onActivity();
	}

	void onActivity() {
		handler.removeCallbacks(finisher);
		handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
	}
}
