/*
 * Gives its subclasses the context they were built with and a helper that shows the app's
 * two-button dialog. The helper wires the left button as the negative one and the right button as
 * the positive one to the two methods of IOnClickListener.
 */
package com.valrelia.client.app.manager;

import android.content.Context;
import android.view.View;

import com.valrelia.client.app.R;
import com.valrelia.client.app.view.KKDialog;

/**
 * Shared by the managers and screens: a question with two buttons.
 */
public class BaseManager {

	public interface IOnClickListener {
		void onLeftClick();

		void onRightClick();
	}

	/** Whether a request found anything. */
	public interface DataChangedListener {
		void hasData();

		void noData();
	}

	protected Context mContext;

	public BaseManager(Context context) {
		mContext = context;
	}

	/** Either button closes the dialog, then tells the listener, if any. A null title shows none. */
	public void showDialog(String title, String message, String leftText, String rightText,
			final IOnClickListener listener) {
		final KKDialog dialog = new KKDialog(mContext, R.style.KKDialog);
		dialog.show();
		if (title != null) {
			dialog.setTitle(title);
		}
		dialog.setMessage(message);
		dialog.setNegativeButton(leftText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the listener runs, so a listener can open its own
				// dialog or screen without this one staying up.
				dialog.dismiss();
				if (listener != null) {
					listener.onLeftClick();
				}
			}
		});
		dialog.setPositiveButton(rightText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onRightClick();
				}
			}
		});
	}
}
