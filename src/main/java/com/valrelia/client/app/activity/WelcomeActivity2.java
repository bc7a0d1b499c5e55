package com.valrelia.client.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.service.EDJSPreferences;
import com.valrelia.client.app.utils.Utils;

public class WelcomeActivity2 extends BaseActivity {
	ImageView img_splash ;
	boolean isShowGuideInterface = true;
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showTopBar();

		setView(R.layout.welcome);
		getTittleBar().setVisibility(View.GONE);

		
			//延时跳转到主页面
			// After 2000 ms this opens MainFragmentActivity and finishes, so Back does not return
			// here. Together with WelcomeActivity, the splash lasts about 3000 ms. Leaving the
			// screen before then cancels it (onDestroy).
			handler.postDelayed( new Runnable() {

				@Override
				public void run() {					
					Intent intent = new Intent(WelcomeActivity2.this, MainFragmentActivity.class);
					WelcomeActivity2.this.startActivity(intent);
					WelcomeActivity2.this.finish();
					
				}
			} , 2000);
			

		
	}
	
	@Override
	protected void initView() {
		super.initView();
		img_splash = (ImageView)findViewById(R.id.img_splash);

		// Reuses the welcome layout but shows start_page2 in it, decoded for this screen alone
		// since onDestroy recycles it.
		img_splash.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.start_page2));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		recycleImage(img_splash);
	}

	/**
	 * 是否是第一次运行这个版本并且再判断是否要显示欢迎页
	 */
	private boolean isFirstSetupVersion() {
		if (!isShowGuideInterface) {
			return false;
		}
		SharedPreferences preferences = EDJSPreferences.instance();
		return preferences.getBoolean("com.valrelia.client.app.SP_IS_FIRST" + Utils.getAppVersion(this), true);
	}
	/**
	 * 释放imageview的背景图资源
	 */
	public void recycleImage(ImageView img) {
		if (img != null) {
			if (img.getDrawable() != null) {
				// The cast requires a BitmapDrawable, which is what setImageBitmap produces; other
				// drawable types throw ClassCastException.
				Bitmap oldbitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
				// The view is detached before recycle so it never draws a recycled bitmap.
				img.setImageDrawable(null);
				if (oldbitmap != null) {
					oldbitmap.recycle();
				}

			}

		}
	}

}
