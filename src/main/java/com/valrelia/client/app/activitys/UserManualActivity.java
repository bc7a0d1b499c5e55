/*
 * Shows the bundled faq.html asset in a WebView under a title bar with a back button that finishes
 * the activity. The progress bar starts hidden. The chrome client only updates it and hides it
 * again at 100, then returns focus to the page. initSettings turns on JavaScript, zoom, wide
 * viewport, DOM storage, an app cache and a database, storing the last two in private app
 * directories.
 */
package com.valrelia.client.app.activitys;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseActivity;

public class UserManualActivity extends BaseActivity {
	private ImageView menuBtn;
	private TextView titleTV;
	private WebView mWebView;
	private ProgressBar proBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_driver_manual);
		proBar = (ProgressBar) findViewById(R.id.web_loadingProgress);// 加载进度条
		proBar.setVisibility(View.GONE);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.requestFocus();
		mWebView.setWebChromeClient(mWebChromeClient); // setWebChromeClient事件在WebView对象设置与使用
		// Sets the initial scale to 100 percent.
		mWebView.setInitialScale(100);
		initSettings();

		// The field is typed ImageView, while the view is cast to ImageButton.
		menuBtn = (ImageButton) findViewById(R.id.leftBtn);
		menuBtn.setImageResource(R.drawable.title_back);
		menuBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});
		titleTV = (TextView) findViewById(R.id.title);
		titleTV.setText("乘客指南");

		mWebView.loadUrl("file:///android_asset/faq.html");
	}

	// 设置WebChromeClient对象
	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		public void onProgressChanged(WebView view, int progress) {
			proBar.setProgress(progress);
			// The value is read back from the bar itself to test for a full load.
			if (proBar.getProgress() == 100) {
				proBar.setVisibility(View.GONE);
				mWebView.requestFocus();
			}
		}
	};

	private void initSettings() {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setJavaScriptEnabled(true);// setJavaScriptEnabled设置是否允许与JS脚本交互,true表示允许与JS脚本交互。出于安全考虑，默认情况下它是不允许的。如果是加载本地的JS可以设置为可执行的、
		// 设置支持缩放（同时会显示缩放控件）
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// 启用DOM存储
		webSettings.setDomStorageEnabled(true);
		// 设置应用缓存可用（这个必须调用，除非你不想用app cache功能）
		webSettings.setAppCacheEnabled(true);
		// getDir returns, creating it if needed, a private directory of the app, and its path
		// becomes the cache location.
		String appCachePath = getApplicationContext().getDir("cache",
				Context.MODE_PRIVATE).getPath();
		webSettings.setAppCachePath(appCachePath);
		// 使用默认缓存策略
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// 1024 * 1024 * 10 = 10485760 bytes, i.e. 10 MB.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 10);
		webSettings.setAllowFileAccess(true);
		webSettings.setDatabaseEnabled(true);
		// A separate private directory holds the WebView database that was enabled just above.
		String databasePath = getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();// 设置数据库的路径
		webSettings.setDatabasePath(databasePath);
	}

	@Override
	protected Activity getActivity() {
		return null;
	}

}
