/*
 * Builds a vertical, centred placeholder of an icon over text in code; setTitle and
 * setIconResource fill it, and both parts stay empty until called.
 */
package com.valrelia.client.app.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * What a list shows when it has nothing: an icon over a line of text.
 */
public class EDJEmptyView extends LinearLayout {

	private ImageView mIcon;
	private TextView mTitle;

	public EDJEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mIcon = new ImageView(context);
		addView(mIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mTitle = new TextView(context);
		mTitle.setTextColor(Color.parseColor("#666666"));
		// setTextSize(16) is in sp, but the 16 of top padding below is raw pixels, not dip, so the
		// gap looks smaller on denser screens.
		mTitle.setTextSize(16);
		mTitle.setPadding(0, 16, 0, 0);
		addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setIconResource(int resId) {
		mIcon.setImageResource(resId);
	}
}
