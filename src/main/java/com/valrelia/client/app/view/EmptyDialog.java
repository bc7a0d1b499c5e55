package com.valrelia.client.app.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.valrelia.client.app.R;

/**
 * The app's dialog with a content view of the caller's in place of the message, and buttons that
 * tell one listener which was tapped.
 */
public class EmptyDialog extends KKDialog {

	public enum BtnView {
		LEFT, RIGHT
	}

	public interface BtnOnClickListener {
		void onClick(Dialog dialog, BtnView view);
	}

	private View mContent;
	private BtnOnClickListener mListener;

	/** style: the number of buttons; the app's dialogs have 2 (LEFT cancel, RIGHT confirm). */
	public EmptyDialog(Context context, int style) {
		super(context, R.style.KKDialog);
	}

	/** Set before show(). */
	public void setView(View view) {
		mContent = view;
	}

	/** Without a listener a button just closes the dialog; with one, the listener decides. */
	public void setBtnOnClickListener(BtnOnClickListener listener) {
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mContent != null) {
			View message = findViewById(R.id.dialog_msg);
			ViewGroup parent = (ViewGroup) message.getParent();
			parent.addView(mContent, parent.indexOfChild(message));
		}
		setNegativeButton("取消", tell(BtnView.LEFT));
		setPositiveButton("确定", tell(BtnView.RIGHT));
	}

	private View.OnClickListener tell(final BtnView which) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClick(EmptyDialog.this, which);
				} else {
					dismiss();
				}
			}
		};
	}
}
