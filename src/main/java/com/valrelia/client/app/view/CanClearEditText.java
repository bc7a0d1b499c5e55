/*
 * Builds a horizontal row of an EditText and a clear button in code, without a layout file. A
 * TextWatcher on the EditText keeps the button visible only while the text is non-empty, so
 * clearing hides it again. Space blocking is one shared InputFilter that setIsForbidSpace adds to
 * or removes from the EditText's filters.
 */
package com.valrelia.client.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * An EditText with a clear button on its right; the button shows while there is text. The
 * layout's android:hint and android:inputType go to the EditText.
 */
public class CanClearEditText extends LinearLayout {

	/**
	 * Read with obtainStyledAttributes: index 0 is the hint and index 1 the inputType, following
	 * this array's order.
	 */
	private static final int[] ATTRS = new int[] { android.R.attr.hint, android.R.attr.inputType };

	private EditText mEditText;
	private ImageView mClearBtn;

	/** drops every space typed or pasted while setIsForbidSpace(true) is on */
	private final InputFilter mSpaceFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Only the typed or pasted range is checked: returning null keeps it and a string
			// replaces it, so pasting "a b c" inserts "abc". Only the plain space is dropped, not
			// tabs or other whitespace.
			String text = source.subSequence(start, end).toString();
			if (text.indexOf(' ') < 0) {
				return null;
			}
			return text.replace(" ", "");
		}
	};

	public CanClearEditText(Context context) {
		this(context, null);
	}

	public CanClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		mEditText = new EditText(context);
		mEditText.setBackgroundDrawable(null);
		mEditText.setSingleLine(true);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
			mEditText.setHint(a.getText(0));
			// Without android:inputType in the layout, the field is plain text.
			mEditText.setInputType(a.getInt(1, InputType.TYPE_CLASS_TEXT));
			a.recycle();
		}
		// Width 0 with weight 1 gives the field all the width the button leaves.
		addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		mClearBtn = new ImageView(context);
		mClearBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		mClearBtn.setVisibility(View.GONE);
		mClearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing fires afterTextChanged, which hides the button, and focus returns to
				// the field for typing.
				mEditText.setText("");
				mEditText.requestFocus();
			}
		});
		addView(mClearBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mClearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	public EditText getEditText() {
		return mEditText;
	}

	public String getText() {
		return mEditText.getText().toString();
	}

	public void setText(String text) {
		mEditText.setText(text);
		if (text != null) {
			// Moves the cursor to the end of the new text; this is skipped for null.
			mEditText.setSelection(mEditText.length());
		}
	}

	public void addTextChangedListener(TextWatcher watcher) {
		mEditText.addTextChangedListener(watcher);
	}

	public void setIsForbidSpace(boolean forbid) {
		// Rebuilds the filter array: other filters keep their order, the space filter is removed,
		// then appended once if forbid is set, so repeated calls never add it twice. Example:
		// [maxLength] with true becomes [maxLength, space], and false turns it back into
		// [maxLength].
		InputFilter[] filters = mEditText.getFilters();
		int count = 0;
		for (InputFilter f : filters) {
			if (f != mSpaceFilter) {
				count++;
			}
		}
		InputFilter[] result = new InputFilter[forbid ? count + 1 : count];
		int i = 0;
		for (InputFilter f : filters) {
			if (f != mSpaceFilter) {
				result[i++] = f;
			}
		}
		if (forbid) {
			result[i] = mSpaceFilter;
		}
		mEditText.setFilters(result);
	}
}
