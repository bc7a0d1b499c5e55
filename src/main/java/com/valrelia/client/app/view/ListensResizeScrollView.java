package com.valrelia.client.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener when its size changes (e.g. when the soft keyboard opens).
 */
public class ListensResizeScrollView extends ScrollView {

	public interface SizeChangedListener {
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	private SizeChangedListener mListener;

	public ListensResizeScrollView(Context context) {
		super(context);
	}

	public ListensResizeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSizeChangedListener(SizeChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			mListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
