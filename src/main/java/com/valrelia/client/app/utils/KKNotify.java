/*
 * Plays a bundled notification sound and vibrates through one shared instance. That instance is
 * built from the first Context passed to getInstance, and contexts passed on later calls are
 * ignored.
 */
package com.valrelia.client.app.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.valrelia.client.app.R;

public class KKNotify {

	Context context;
	private Vibrator mVibrator = null;
	static KKNotify notify;
	private boolean notifyOpen = true;
	private MediaPlayer mCurrentMediaPlayer;

	/**
	 * Vibration timings in milliseconds, alternating wait and vibrate; the -1 repeat index used
	 * below plays the pattern once.
	 */
	long[] pattern = { 1000, 2000, 1000, 2000 };

	private KKNotify(Context context) {
		this.context = context;
		initVibrator();
	}

	private void initVibrator() {
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static KKNotify getInstance(Context context) {
		if (notify == null) {
			notify = new KKNotify(context);
		}
		return notify;
	}

	public void startNotify() {
		if (notifyOpen) {
			playSound();
			mVibrator.vibrate(pattern, -1);
		}
	}

	/**
	 * Stops and releases any earlier player first so that only one sound plays at a time.
	 * MediaPlayer.create returns null on failure.
	 */
	private void playSound() {
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.release();
		}

		mCurrentMediaPlayer = MediaPlayer.create(
				context,
				R.raw.notify_sound);
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.start();

		}
	}

}
