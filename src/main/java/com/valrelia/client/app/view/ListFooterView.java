/*
 * A list footer that switches between a "more" view and a loading view, and can collapse itself.
 * hide pulls the footer up by its own height and hides it; show restores both.
 */
package com.valrelia.client.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valrelia.client.app.R;

public class ListFooterView extends LinearLayout {

	private View childrenContainer;
	private View more;
	private View loading;

	public ListFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// inflate with a root and attachToRoot true returns that root, so childrenContainer is
		// this footer itself.
		childrenContainer = LayoutInflater.from(context).inflate(R.layout.layout_listview_footer, this, true);
		more = findViewById(R.id.more);
		loading = findViewById(R.id.loading);
	}


	public void more() {
		more.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
	}


	public void loading() {
		more.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
	}


	public void hide() {
		// A top padding of minus the current height shifts the footer's contents out of view.
		// Before the first layout, getHeight is 0 and no shift happens.
		this.setPadding(0, childrenContainer.getHeight() * -1, 0, 0);
		childrenContainer.setVisibility(View.GONE);
	}


	public void show() {
		childrenContainer.setVisibility(View.VISIBLE);
		this.setPadding(0, 0, 0, 0);
	}
}
