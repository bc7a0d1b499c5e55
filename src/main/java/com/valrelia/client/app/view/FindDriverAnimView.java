package com.valrelia.client.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The search animation over the map while an order waits for a driver: rings spreading out from
 * the middle. Its frames run on the handler it is given (the main screen's) until it leaves the
 * window. The wait's seconds are not counted here: PassengerOrderFragment's own timer sends that
 * handler ONE_KEY_ORDER_TIME each second.
 */
public class FindDriverAnimView extends View {

	private static final long FRAME = 50;
	/** the time one ring takes from the middle to the edge */
	private static final long PERIOD = 1500;
	private static final int RINGS = 3;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mRunning;
	private long mStart;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			invalidate();
			mHandler.postDelayed(this, FRAME);
		}
	};

	public FindDriverAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xFF38AC3E);
	}

	public void setHandler(Handler handler) {
		stopAnim();
		mHandler = handler;
	}

	/** Starts over from the middle; a second start keeps one chain of frames. */
	public void startAnim() {
		mHandler.removeCallbacks(mFrame);
		mRunning = true;
		mStart = SystemClock.uptimeMillis();
		mHandler.post(mFrame);
	}

	public void stopAnim() {
		mRunning = false;
		mHandler.removeCallbacks(mFrame);
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnim();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float max = Math.min(cx, cy);
		if (mRunning) {
			long t = SystemClock.uptimeMillis() - mStart;
			for (int i = 0; i < RINGS; i++) {
				float phase = ((t + i * PERIOD / RINGS) % PERIOD) / (float) PERIOD;
				mPaint.setAlpha((int) (120 * (1 - phase)));
				canvas.drawCircle(cx, cy, max * phase, mPaint);
			}
		}
		mPaint.setAlpha(255);
		canvas.drawCircle(cx, cy, max / 8, mPaint);
	}
}
