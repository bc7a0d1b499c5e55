/*
 * Shows a row of five star images and marks the first N as selected for a given rating. Both
 * constructors run init, which inflates rating_view, keeps the five star ImageViews and adds the
 * inflated tree as this layout's child.
 */
package com.valrelia.client.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrelia.client.app.R;

public class CustomRatingBar extends LinearLayout {
	private LayoutInflater inflater;
	private View view;
	private ImageView oneImg,twoImg,threeImg,fourImg,fiveImg;
	
	public CustomRatingBar(Context context) {
		super(context);
		init(context);
	}

	public CustomRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.rating_view, null);
		oneImg = (ImageView) view.findViewById(R.id.one);
		twoImg = (ImageView) view.findViewById(R.id.two);
		threeImg = (ImageView) view.findViewById(R.id.three);
		fourImg = (ImageView) view.findViewById(R.id.four);
		fiveImg = (ImageView) view.findViewById(R.id.five);
		addView(view);
	}
	
	/**
	 * The cases have no breaks, so entry falls through to every lower star. For example, a rating
	 * of 3 selects stars three, two and one. Values outside 1 to 5 change nothing, and no star is
	 * ever reset to unselected here.
	 */
	public void setRating(int rating) {
		switch (rating) {
		case 5:
			fiveImg.setBackgroundResource(R.drawable.start_selected);
		case 4:
			fourImg.setBackgroundResource(R.drawable.start_selected);
		case 3:
			threeImg.setBackgroundResource(R.drawable.start_selected);
		case 2:
			twoImg.setBackgroundResource(R.drawable.start_selected);
		case 1:
			oneImg.setBackgroundResource(R.drawable.start_selected);
			break;
		default:
			break;
		}
	}

}
