/*
 * Holds two view helpers. One renders a detached view into a bitmap, as EDJMapView does for its
 * bubbles; the other makes an ImageView open its picture full screen in a dialog on tap.
 */
package com.valrelia.client.app.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

public class UtilsView {

	/**
	 * Draws a view that is not on screen (a map marker) into a bitmap of its measured size.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		// UNSPECIFIED lets the view take its natural size, and the view must be measured and laid
		// out before draw has anything to place.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// A view that measures 0 wide or 0 high makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * A tap on the image view shows the picture enlarged over the screen; a tap on the enlarged
	 * picture closes it.
	 */
	public static void zoomUpPic(ImageView imageView, final Bitmap bitmap, final Activity activity) {
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on each tap; it holds the bitmap given when the listener
				// was set, not whatever the view shows later.
				final Dialog dialog = new Dialog(activity);
				// The title feature has to be requested before setContentView, or the window
				// rejects the request.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ImageView bigPic = new ImageView(activity);
				bigPic.setScaleType(ImageView.ScaleType.FIT_CENTER);
				bigPic.setImageBitmap(bitmap);
				bigPic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.setContentView(bigPic, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				dialog.show();
			}
		});
	}
}
