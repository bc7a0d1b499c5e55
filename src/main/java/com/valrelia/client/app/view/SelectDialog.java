package com.valrelia.client.app.view;

import android.content.Context;

/**
 * A question with two buttons.
 */
public class SelectDialog extends KKDialog {

	public SelectDialog(Context context) {
		super(context);
	}

	/** Shows the dialog with the message. */
	public void showHintMessage(String message) {
		show();
		setMessage(message);
	}
}
