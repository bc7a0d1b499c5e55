/*
 * A dialog with a title, message, two side-by-side buttons and an optional single bottom button.
 * Its views are looked up only in onCreate, which Dialog runs when the dialog is first created or
 * shown. Until then the fields are null, so the setters must be called only after that point. Both
 * side buttons start with default labels and simply dismiss. setPositiveButton and
 * setNegativeButton swap in the caller's text and listener. setBottomButton replaces the button
 * row with one wide button.
 */
package com.valrelia.client.app.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.client.app.R;

/**
 * 自定义dialog
 */
public class KKDialog extends Dialog {
	private TextView msgTextView;
	private TextView titleTextView;
	private View titleLine;
	private Button rightButton;
	private Button leftButton;
	private Button bottombutton;
	private LinearLayout bottom;
	private Context context;

	public KKDialog(Context context) {
		super(context);
		this.context = context;
	}

	public KKDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.kk_dialog);

		// The lookups must follow setContentView, because findViewById searches the content just
		// set.
		bottom = (LinearLayout) this.findViewById(R.id.dialog_bottom);
		leftButton = (Button) this.findViewById(R.id.leftbutton);
		rightButton = (Button) this.findViewById(R.id.rightbutton);
		titleTextView = (TextView) this.findViewById(R.id.dialog_title);
		titleLine = this.findViewById(R.id.dialog_title_line);
		msgTextView = (TextView) this.findViewById(R.id.dialog_msg);
		bottombutton = (Button) this.findViewById(R.id.bottombutton);

		leftButton.setText("取消");
		// The default listener only dismisses. setNegativeButton replaces it entirely, so a
		// caller's listener must call dismiss itself if the dialog should close.
		leftButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KKDialog.this.dismiss();
			}
		});
		rightButton.setText("确定");
		rightButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KKDialog.this.dismiss();
			}
		});
	}

	/**
	 * 设置title的文字
	 */
	@Override
	public void setTitle(CharSequence title) {
		titleTextView.setText(title);
		titleTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置内容区域的文字
	 * 
	 * @param message
	 */
	public void setMessage(CharSequence message) {
		msgTextView.setText(message);
		msgTextView.setVisibility(View.VISIBLE);
	}


	/**
	 * Replaces the default dismiss listener, so the dialog stays open on click unless the given
	 * listener dismisses it.
	 */
	public void setPositiveButton(CharSequence text, android.view.View.OnClickListener listener) {
		rightButton.setText(text);
		rightButton.setOnClickListener(listener);
	}


	public void setNegativeButton(CharSequence text, android.view.View.OnClickListener listener) {
		leftButton.setText(text);
		leftButton.setOnClickListener(listener);
	}

	/**
	 * 设置默认的底部大按钮
	 * 
	 * @param text
	 *            按钮的文字
	 * @param listener
	 *            按钮的处理
	 */
	public void setBottomButton(CharSequence text, android.view.View.OnClickListener listener) {
		// Hides the whole two-button row, so both side buttons disappear once a bottom button is
		// set.
		bottom.setVisibility(View.GONE);
		bottombutton.setVisibility(View.VISIBLE);
		bottombutton.setText(text);
		bottombutton.setOnClickListener(listener);
	}
	
	public void showTitleLine(){
		titleLine.setVisibility(View.VISIBLE);
	}

	public void setTitleRedColor() {
		// Only recolors the title line. It stays hidden unless showTitleLine is also called.
		titleLine.setBackgroundColor(getContext().getResources().getColor(R.color.dark_red));
	}
}
