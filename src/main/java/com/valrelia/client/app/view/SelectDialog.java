package com.valrelia.client.app.view;

import android.content.Context;

import com.valrelia.client.app.R;

/**
 * A question with two buttons.
 */
public class SelectDialog extends KKDialog {

	public SelectDialog(Context context) {
		super(context, R.style.KKDialog);
	}

	/** Shows the dialog with the message. */
	public void showHintMessage(String message) {
		show();
		setMessage(message);
	}
}
