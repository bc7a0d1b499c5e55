/*
 * Shows the bundled manual page in a WebView. The layout is set when the view is created, and
 * initView loads the page from the app's assets.
 */
package com.valrelia.client.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseFragment;

/**
 * The user manual page, faq.html, as the manual screen shows it.
 */
public class HelpFragment extends BaseFragment {

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = super.onCreateView(inflater, container, savedInstanceState);
		setView(R.layout.drawer_help);
		setTitle("帮助");
		return mView;
	}

	@Override
	protected void initView() {
		WebView web = (WebView) mView.findViewById(R.id.drawer_help_web);
		// This sets the fallback charset, so a page that declares none is read as UTF-8.
		web.getSettings().setDefaultTextEncodingName("UTF-8");
		web.getSettings().setJavaScriptEnabled(true);
		web.loadUrl("file:///android_asset/faq.html");
	}
}
