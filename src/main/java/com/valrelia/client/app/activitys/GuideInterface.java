/*
 * Shows a swipeable intro of three images plus a final page with a button, with a row of dots
 * marking the current page. onCreate builds the page views, hands them to GuideAdapter and
 * registers this activity as the page listener. initDots then takes the dot views from the layout.
 * onPageSelected moves the selected dot through setCurDot, which keeps currentIndex in step. The
 * button on the final page closes the guide and opens the next screen, chosen by launch context
 * and login state.
 */
package com.valrelia.client.app.activitys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activitys.account.LoginActivity;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.view.adapter.GuideAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideInterface extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	// 定义ViewPager对象
	private ViewPager vp;
	// 定义ViewPager适配器
	private GuideAdapter vpAdapter;
	// 定义一个ArrayList来存放View
	private List<View> views;
	private SharedPreferences pre;
	// 引导图片资源
	private static final int[] pics = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };

	// 底部小点的图片
	private ImageView[] dots;

	// 记录当前选中位置
	private int currentIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide_interface_view);

		pre = KKApplication.getInstance().getPreferences();
		// 初始化引导图片列表
		views = new ArrayList<View>();

		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// One full-size image page is built per entry in pics. The final layout is appended after
		// them, so the pager holds pics.length + 1 pages, which is 4.
		for (int i = 0; i < pics.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(mParams);
			iv.setImageResource(pics[i]);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			views.add(iv);
		}
		// The button in the final page gets this activity as its listener, and onClick matches it
		// by id.
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_guide_interface_final, null);
		Button button = (Button) view.findViewById(R.id.btn_guide_interface);
		button.setOnClickListener(this);
		views.add(view);
		// 初始化Adapter
		vp = (ViewPager) findViewById(R.id.viewpager);
		vpAdapter = new GuideAdapter(views);

		vp.setAdapter(vpAdapter);
		// 绑定回调
		vp.setOnPageChangeListener(this);
		initDots();
	}

	/**
	 * 初始化界面底部小点
	 */
	private void initDots() {
		LinearLayout guide_layout = (LinearLayout) findViewById(R.id.guide_interface_layout);

		// There is one dot per page, including the final one, so 4 dots. The guide layout must
		// hold at least that many ImageView children, taken in child order.
		dots = new ImageView[pics.length + 1];

		for (int i = 0; i < dots.length; i++) {
			dots[i] = (ImageView) guide_layout.getChildAt(i);
			dots[i].setEnabled(true);
			dots[i].setTag(Integer.valueOf(i));
		}

		currentIndex = 0;
		// A disabled dot marks the current page, and the first page starts selected.
		dots[currentIndex].setEnabled(false);
	}

	/**
	 * 设置当前的引导页
	 */
	private void setCurView(int position) {
		// Only image pages 0 to pics.length - 1 are accepted here.
		if (position < 0 || position >= pics.length) {
			return;
		}

		vp.setCurrentItem(position);
	}

	/**
	 * 这只当前引导小点的选中
	 */
	private void setCurDot(int positon) {
		// Valid positions run from 0 to pics.length inclusive, so the final page counts, matching
		// the dots array. Selecting the current page again is a no-op. Moving from page 0 to page
		// 2 disables dot 2 and re-enables dot 0.
		if (positon < 0 || positon > pics.length || currentIndex == positon) {
			return;
		}

		dots[positon].setEnabled(false);
		dots[currentIndex].setEnabled(true);

		currentIndex = positon;
	}

	// 当滑动状态改变时调用
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	// 当前页面被滑动时调用
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	// 当新的页面被选中时调用
	@Override
	public void onPageSelected(int position) {
		// 设置底部小点选中状态
		setCurDot(position);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_guide_interface:
			// The guide finishes before the next screen starts, so Back from that screen does not
			// return here.
			finish();
			Intent intent = new Intent();
			// Opened by the second version's start, the guide leads to its main screen. Otherwise
			// a logged-in account goes to SpalashActivity, and any other to LoginActivity.
			if (KKApplication.getInstance().isOpenedBySecondVersion(this)) {
				intent.setClass(this, com.valrelia.client.app.activity.MainFragmentActivity.class);
			} else if (KKAppProxy.getProxy().getAccountManager().isAccountLogin()) {
				intent.setClass(this, SpalashActivity.class);
			} else {
				intent.setClass(this, LoginActivity.class);
			}
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
