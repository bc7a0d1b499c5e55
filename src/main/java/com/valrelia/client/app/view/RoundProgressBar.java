package com.valrelia.client.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to max. The max comes from
 * the layout's android:max and is 600 without it (RouteShowActivity counts 600 tenths of a
 * second).
 */
public class RoundProgressBar extends View {

	private static final int[] ATTRS = new int[] { android.R.attr.max };

	private int max = 600;
	private int progress;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private final float mRingWidth;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
			max = a.getInt(0, max);
			a.recycle();
		}
		mRingWidth = 4 * context.getResources().getDisplayMetrics().density;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mRingWidth);
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Values outside 0..max are clamped.
	 */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= mRingWidth) {
			return;
		}
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float radius = (size - mRingWidth) / 2f;

		mPaint.setColor(0xFFDDDDDD);
		canvas.drawCircle(cx, cy, radius, mPaint);

		if (max > 0 && progress > 0) {
			mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
			mPaint.setColor(0xFFFF6600);
			canvas.drawArc(mOval, -90, 360f * progress / max, false, mPaint);
		}
	}
}
