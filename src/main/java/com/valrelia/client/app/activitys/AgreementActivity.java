/*
 * Shows a web page under a title bar: the page named by the "url" extra, or the bundled agreement
 * file when no url is given. onCreate sets up the view, its progress callback and its settings
 * before loading. The chrome client passes load progress to the bar and hides the bar when loading
 * completes.
 */
package com.valrelia.client.app.activitys;

import android.annotation.SuppressLint;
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

public class AgreementActivity extends BaseActivity {
    private TextView titleTV;
    private ImageView menuBtn;
    private ProgressBar proBar;
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_agreement);
        proBar = (ProgressBar) findViewById(R.id.web_loadingProgress);
        proBar.setVisibility(View.GONE);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.requestFocus();
        mWebView.setWebChromeClient(mWebChromeClient);
        // Initial scale is a percentage, so 100 starts the page at its natural size.
        mWebView.setInitialScale(100);
        initSettings();

        // The back button only finishes this screen and sets no result.
        menuBtn = (ImageButton) findViewById(R.id.leftBtn);
        menuBtn.setImageResource(R.drawable.title_back);
        menuBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleTV = (TextView) findViewById(R.id.title);
        // A page opened with a "url" shows its "title"; otherwise the app's own agreement.
        String url = getIntent().getStringExtra("url");
        titleTV.setText(url == null ? "使用协议" : getIntent().getStringExtra("title"));

        mWebView.loadUrl(url == null ? "file:///android_asset/agreement.html" : url);

    }

    /**
     * Created as a field initializer, so it already exists when onCreate registers it.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            proBar.setProgress(progress);
            // Read back from the bar after setting it; at 100 the bar is hidden and focus returns
            // to the page.
            if (proBar.getProgress() == 100) {
                proBar.setVisibility(View.GONE);
                mWebView.requestFocus();
            }
        }
    };

    /**
     * JavaScript, zoom and wide-viewport overview mode let remote pages lay out at full width and
     * be scaled. DOM storage, the app cache and the database are turned on, with their files kept
     * in the app's private directories.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        /*********************** 打开DOM存储接口(缓存) *********/
        webSettings.setDomStorageEnabled(true);
        // 打开应用缓存
        webSettings.setAppCacheEnabled(true);
        String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 10 * 1024 * 1024 = 10,485,760 bytes of application cache.
        webSettings.setAppCacheMaxSize(10 * 1024 * 1024);
        // 打开本地存储接口
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        // 数据库存储位置
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(databasePath);

    }


}
