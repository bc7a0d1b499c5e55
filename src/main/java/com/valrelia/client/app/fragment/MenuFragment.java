/*
 * Drives a side-drawer menu whose rows swap the content fragment shown by MainFragmentActivity and
 * move a single highlight between rows. Three fields (mLastItem, mLastImageView, mLastImageResId)
 * hold the current selection, and every selection change follows the same steps: restore the old
 * icon, swap the row backgrounds, then point the fields at the new row. Coupon, order and notice
 * rows check CustomerManager and show a LoginFragment instead when no customer is logged in. A
 * local broadcast receiver re-syncs the person row and selection when login state changes.
 * onCreateView must run before any other method, because it binds every view field those methods
 * use.
 */
package com.valrelia.client.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.activity.MainFragmentActivity;
import com.valrelia.client.app.base.BaseFragment;
import com.valrelia.client.app.manager.CustomerManager;

public class MenuFragment extends BaseFragment implements OnClickListener {

    private LinearLayout mHomePage = null;
    private LinearLayout mPersonInfo = null;
    private LinearLayout mCoupon = null;
    private LinearLayout mMyOrder = null;
    private RelativeLayout mMyNotice = null;
    private ImageView mMyNoticeDot = null;
    private LinearLayout mSignUpkkDriver = null;
    private LinearLayout mLookAllRoutes = null;
    private LinearLayout mMore = null;
    private LinearLayout mHelp = null;

    /**
     * The row currently highlighted; compared by reference against the row fields to decide
     * between switching content and just closing the drawer.
     */
    private ViewGroup mLastItem = null;

    /**
     * Icon inside the highlighted row, kept so its image can be reset once another row takes the
     * selection.
     */
    private ImageView mLastImageView = null;
    /**
     * Unselected drawable for mLastImageView, written back to it when the selection moves away.
     */
    private int mLastImageResId;
    
    private TextView mMenuPersonInfo = null;
    private ImageView mPersonInfoIcon = null;
    
    private BroadcastReceiver mBroadcastReceiver = null;

    /**
     * Cached so repeated taps on the order row while logged in reuse one MyOrderFragment instead
     * of building a new one each time.
     */
    private MyOrderFragment mMyOrderFragment = null;
    
    /**
     * Public and possibly set from outside; updateMenuAfterLogin creates a PassengerOrderFragment
     * here only when it is still null.
     */
    public BaseFragment mHomePageFragment = null;
    
    /**
     * Exposes the home row so callers can compare it with getLastItem().
     */
    public LinearLayout getHomePage() {
        return mHomePage;
    }
    
    public ViewGroup getLastItem() {
        return mLastItem;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without a parent; the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.menu_layout_second, null);

        mHomePage = (LinearLayout) view.findViewById(R.id.home_page);
        mHomePage.setOnClickListener(this);
        mPersonInfo = (LinearLayout) view.findViewById(R.id.person_info);
        mPersonInfo.setOnClickListener(this);
        mPersonInfoIcon = (ImageView) view.findViewById(R.id.person_info_icon);
        mMenuPersonInfo = (TextView)view.findViewById(R.id.menu_person_info);
        
        mCoupon = (LinearLayout) view.findViewById(R.id.coupon);
        mCoupon.setOnClickListener(this);
        mMyOrder = (LinearLayout) view.findViewById(R.id.my_order);
        mMyOrder.setOnClickListener(this);
        mMyNotice = (RelativeLayout) view.findViewById(R.id.my_notice);
        mMyNoticeDot = (ImageView) view.findViewById(R.id.my_notice_unread_icon);
        mMyNotice.setOnClickListener(this);
        mSignUpkkDriver = (LinearLayout) view.findViewById(R.id.sign_up_kk_driver);
        mSignUpkkDriver.setOnClickListener(this);
        mLookAllRoutes = (LinearLayout) view.findViewById(R.id.look_all_routes);
        mLookAllRoutes.setOnClickListener(this);
        mMore = (LinearLayout) view.findViewById(R.id.more);
        mMore.setOnClickListener(this);
        mHelp = (LinearLayout) view.findViewById(R.id.help);
        mHelp.setOnClickListener(this);

        // The initial selection is the home row, with the unselected home drawable as the icon to
        // restore once another row is chosen.
        mLastItem = mHomePage;
        mLastImageView = (ImageView) view.findViewById(R.id.home_page_icon);
        mLastImageResId = R.drawable.icon_sidebar_mainpageunselected;

        mBroadcastReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // A null or empty action is ignored, so neither branch can throw on it.
                if (!TextUtils.isEmpty(action)) {

                    if (action.equals("com.valrelia.client.app.BROADCAST_ACTION_LOGIN_CHANGED")) {
                        // A login change runs the full update, which may switch content back to
                        // the home fragment.
                        updateMenuAfterLogin();
                    } else if (action.equals("com.valrelia.client.app.BROADCAST_ACTION_OTHER_LOGIN_CHANGED")) {
                        // The other login-change action only refreshes the person row's icon and
                        // label, and only while logged in; content and selection stay as they are.
                        if(CustomerManager.instance().isCustomerLogin()) {
                            mPersonInfoIcon.setImageResource(R.drawable.icon_sidebar_personalinfounselected);
                            mMenuPersonInfo.setText(mActivity.getResources().getString(R.string.menu_person_info));
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valrelia.client.app.BROADCAST_ACTION_LOGIN_CHANGED");
        intentFilter.addAction("com.valrelia.client.app.BROADCAST_ACTION_OTHER_LOGIN_CHANGED");
        // Registered with the application's in-app broadcasts, not the activity, so it must be
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(KKApplication.getInstance()).registerReceiver(mBroadcastReceiver, intentFilter);

        return view;
    }

    /**
     * Brings the menu in line with CustomerManager's login state; called from the receiver on
     * login changes and open to other callers.
     */
    public void updateMenuAfterLogin() {
        if (CustomerManager.instance().isCustomerLogin()) {
            // When logged in and another row is selected, the content returns to the home fragment
            // and the highlight moves there; when home is already selected, only the drawer
            // closes.
            if (mLastItem != mHomePage) {
                // The old icon must be restored before mLastImageView is pointed at the home icon,
                // or the previous row would keep its selected look; and before the person icon is
                // set, which it may be.
                mLastImageView.setImageResource(mLastImageResId);
                mPersonInfoIcon.setImageResource(R.drawable.icon_sidebar_personalinfounselected);
                mMenuPersonInfo.setText(mActivity.getResources().getString(R.string.menu_person_info));
                if (null == mHomePageFragment) {
                    // Lazily created so the same home fragment instance is kept for later home-row
                    // taps.
                    mHomePageFragment = new PassengerOrderFragment();
                }
                ((MainFragmentActivity)mActivity).switchFragment(mHomePageFragment);
                mLastItem.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                mHomePage.setBackgroundColor(mActivity.getResources().getColor(R.color.twenty_percent_alpha_black));
                mLastItem = mHomePage;
                mLastImageView = (ImageView) mLastItem.findViewById(R.id.home_page_icon);
                mLastImageView.setImageResource(R.drawable.icon_sidebar_mainpageselected);
                mLastImageResId = R.drawable.icon_sidebar_mainpageunselected;
            } else {
                ((MainFragmentActivity)mActivity).mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        } else {
            // Logged out, the person row takes the main-page drawable and the "go login" label,
            // the same images onResume and the person-info click use for that state.
            mPersonInfoIcon.setImageResource(R.drawable.icon_sidebar_mainpageunselected);
            mMenuPersonInfo.setText(mActivity.getResources().getString(R.string.menu_go_login));
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-syncs the person row with login state on each resume, choosing the selected drawable
        // only when the person row is the highlighted one; for example, logged out with mLastItem
        // == mPersonInfo gives icon_sidebar_mainpageselected.
        if (CustomerManager.instance().isCustomerLogin()) {
            if (mLastItem == mPersonInfo) {
                mPersonInfoIcon.setImageResource(R.drawable.icon_sidebar_personalinfoselected);
            } else {
                mPersonInfoIcon.setImageResource(R.drawable.icon_sidebar_personalinfounselected);
            }
            mMenuPersonInfo.setText(mActivity.getResources().getString(R.string.menu_person_info));
        } else {
            if (mLastItem == mPersonInfo) {
                mPersonInfoIcon.setImageResource(R.drawable.icon_sidebar_mainpageselected);
            } else {
                mPersonInfoIcon.setImageResource(R.drawable.icon_sidebar_mainpageunselected);
            }
            mMenuPersonInfo.setText(mActivity.getResources().getString(R.string.menu_go_login));   
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreateView; the receiver's callbacks touch views and
        // mActivity, so it must not outlive the fragment.
        LocalBroadcastManager.getInstance(KKApplication.getInstance()).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Shows the unread marker for any positive count, e.g. 3; zero or a negative count hides it
     * with INVISIBLE, which keeps its layout space.
     */
    public void updateMyNoticeDotByUnreadCount(int messageCountUnread) {
        if (messageCountUnread > 0) {
            mMyNoticeDot.setVisibility(View.VISIBLE);
        } else {
            mMyNoticeDot.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Selects the routes row from code with the same result as tapping it; if it is already
     * selected, it only closes the drawer.
     */
    public void openAllRoutes() {
        if (mLastItem != mLookAllRoutes) {
            ((MainFragmentActivity)mActivity).switchFragment(new LookAllRoutesFragment());
            mLastImageView.setImageResource(mLastImageResId);
            mLookAllRoutes.setBackgroundColor(mActivity.getResources().getColor(R.color.twenty_percent_alpha_black));
            mLastItem.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
            mLastItem = mLookAllRoutes;
            mLastImageView = (ImageView) mLastItem.findViewById(R.id.look_all_routes_icon);
            mLastImageView.setImageResource(R.drawable.icon_sidebar_routerselected);
            mLastImageResId = R.drawable.icon_sidebar_routerunselected;
        } else {
            ((MainFragmentActivity)mActivity).mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Each row case checks whether it is already selected: a repeat tap just closes the left
     * drawer, while a new choice switches content and moves the highlight. For example, tapping
     * coupon while home is selected resets the home icon to mainpageunselected, darkens the coupon
     * row, clears home's background, then sets mLastItem to coupon, its icon to couponselected and
     * mLastImageResId to couponunselected.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_page:
                if (mLastItem != mHomePage) {
                    ((MainFragmentActivity)mActivity).switchFragment(mHomePageFragment);
                    // Reset before mLastImageView is reassigned below; done afterwards, the new
                    // row's icon would get the old row's drawable.
                    mLastImageView.setImageResource(mLastImageResId);
                    mLastItem.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                    mHomePage.setBackgroundColor(mActivity.getResources().getColor(R.color.twenty_percent_alpha_black));
                    mLastItem = mHomePage;
                    mLastImageView = (ImageView) mLastItem.findViewById(R.id.home_page_icon);
                    mLastImageView.setImageResource(R.drawable.icon_sidebar_mainpageselected);
                    mLastImageResId = R.drawable.icon_sidebar_mainpageunselected;
                } else {
                    ((MainFragmentActivity)mActivity).mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                break;
            case R.id.person_info:
                // The highlight moves to the person row whether or not a customer is logged in;
                // only the content and icon choice depend on login.
                if (mLastItem != mPersonInfo) {
                    mLastImageView.setImageResource(mLastImageResId);
                    mPersonInfo.setBackgroundColor(mActivity.getResources().getColor(R.color.twenty_percent_alpha_black));
                    mLastItem.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                    mLastItem = mPersonInfo;
                    mLastImageView = (ImageView) mLastItem.findViewById(R.id.person_info_icon);
                    
                    if (CustomerManager.instance().isCustomerLogin()) {
                        ((MainFragmentActivity)mActivity).switchFragment(new PersonalInformationFragment());
                        mLastImageView.setImageResource(R.drawable.icon_sidebar_personalinfoselected);
                        mLastImageResId = R.drawable.icon_sidebar_personalinfounselected;
                    } else {
                        LoginFragment loginFragment = new LoginFragment();
                        // Passes the tapped row's id to the login fragment.
                        loginFragment.setFragmentType(R.id.person_info);
                        ((MainFragmentActivity)mActivity).switchFragment(loginFragment);
                        // Logged out, the person row uses the main-page drawables, matching
                        // onResume and updateMenuAfterLogin for that state.
                        mLastImageView.setImageResource(R.drawable.icon_sidebar_mainpageselected);
                        mLastImageResId = R.drawable.icon_sidebar_mainpageunselected;
                    }
                } else {
                    ((MainFragmentActivity)mActivity).mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                break;
            case R.id.coupon:
                if (mLastItem != mCoupon) {
                    // Coupon content needs a logged-in customer; otherwise a LoginFragment tagged
                    // with the coupon id is shown, and the coupon row is still highlighted.
                    if (CustomerManager.instance().isCustomerLogin()) {
                        ((MainFragmentActivity)mActivity).switchFragment(new CouponFragment());
                    } else {
                        LoginFragment loginFragment = new LoginFragment();
                        loginFragment.setFragmentType(R.id.coupon);
                        ((MainFragmentActivity)mActivity).switchFragment(loginFragment);
                    }
                    mLastImageView.setImageResource(mLastImageResId);
                    mCoupon.setBackgroundColor(mActivity.getResources().getColor(R.color.twenty_percent_alpha_black));
                    mLastItem.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                    mLastItem = mCoupon;
                    mLastImageView = (ImageView) mLastItem.findViewById(R.id.coupon_icon);
                    mLastImageView.setImageResource(R.drawable.icon_sidebar_couponselected);
                    mLastImageResId = R.drawable.icon_sidebar_couponunselected;
                } else {
                    ((MainFragmentActivity)mActivity).mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                break;
            case R.id.my_order:
                if (mLastItem != mMyOrder) {
                    if (CustomerManager.instance().isCustomerLogin()) {
                        // Reuses the cached order fragment from an earlier tap when one exists.
                        if (null == mMyOrderFragment) {
                            mMyOrderFragment = new MyOrderFragment();
                        }
                        ((MainFragmentActivity)mActivity).switchFragment(mMyOrderFragment);
                    } else {
                        LoginFragment loginFragment = new LoginFragment();
                        loginFragment.setFragmentType(R.id.my_order);
                        ((MainFragmentActivity)mActivity).switchFragment(loginFragment);
                    }
                    mLastImageView.setImageResource(mLastImageResId);
                    mMyOrder.setBackgroundColor(mActivity.getResources().getColor(R.color.twenty_percent_alpha_black));
                    mLastItem.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                    mLastItem = mMyOrder;
                    mLastImageView = (ImageView) mLastItem.findViewById(R.id.my_order_icon);
                    mLastImageView.setImageResource(R.drawable.icon_sidebar_orderselected);
                    mLastImageResId = R.drawable.icon_sidebar_orderunselected;
                } else {
                    ((MainFragmentActivity)mActivity).mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                break;
            case R.id.my_notice:
                if (mLastItem != mMyNotice) {
                    // The notice row follows the same login gate as coupon and order, passing its
                    // own id to LoginFragment.
                    if(CustomerManager.instance().isCustomerLogin()) {
                        ((MainFragmentActivity)mActivity).switchFragment(new MessageFragment());
                    } else {
                        LoginFragment loginFragment = new LoginFragment();
                        loginFragment.setFragmentType(R.id.my_notice);
                        ((MainFragmentActivity)mActivity).switchFragment(loginFragment);
                    }
                    mLastImageView.setImageResource(mLastImageResId);
                    mMyNotice.setBackgroundColor(mActivity.getResources().getColor(R.color.twenty_percent_alpha_black));
                    mLastItem.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                    mLastItem = mMyNotice;
                    mLastImageView = (ImageView) mLastItem.findViewById(R.id.my_notice_icon);
                    mLastImageView.setImageResource(R.drawable.icon_sidebar_messageselected);
                    mLastImageResId = R.drawable.icon_sidebar_messageunselected;                    
                } else {
                    ((MainFragmentActivity)mActivity).mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                break;
            case R.id.sign_up_kk_driver:
                // Opens driver registration with no login check, unlike the coupon, order and
                // notice rows.
                if (mLastItem != mSignUpkkDriver) {
                    ((MainFragmentActivity)mActivity).switchFragment(new RegisterKKDriverFragment());
                    mLastImageView.setImageResource(mLastImageResId);
                    mSignUpkkDriver.setBackgroundColor(mActivity.getResources().getColor(R.color.twenty_percent_alpha_black));
                    mLastItem.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                    mLastItem = mSignUpkkDriver;
                    mLastImageView = (ImageView) mLastItem.findViewById(R.id.sign_up_kk_driver_icon);
                    mLastImageView.setImageResource(R.drawable.icon_sidebar_applyselected);
                    mLastImageResId = R.drawable.icon_sidebar_applyunselected;
                } else {
                    ((MainFragmentActivity)mActivity).mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                break;
            case R.id.look_all_routes:
                if (mLastItem != mLookAllRoutes) {
                    ((MainFragmentActivity)mActivity).switchFragment(new LookAllRoutesFragment());
                    mLastImageView.setImageResource(mLastImageResId);
                    mLookAllRoutes.setBackgroundColor(mActivity.getResources().getColor(R.color.twenty_percent_alpha_black));
                    mLastItem.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                    mLastItem = mLookAllRoutes;
                    mLastImageView = (ImageView) mLastItem.findViewById(R.id.look_all_routes_icon);
                    mLastImageView.setImageResource(R.drawable.icon_sidebar_routerselected);
                    mLastImageResId = R.drawable.icon_sidebar_routerunselected;
                } else {
                    ((MainFragmentActivity)mActivity).mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                break;
            case R.id.more:
                if (mLastItem != mMore) {
                    ((MainFragmentActivity)mActivity).switchFragment(new MoreFragment());
                    mLastImageView.setImageResource(mLastImageResId);
                    mLastItem.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                    mLastItem = mMore;
                    mLastImageView = (ImageView) mLastItem.findViewById(R.id.more_icon);
                    // More and help use the same drawable for selected and unselected, so
                    // restoring their icon later leaves the image unchanged.
                    mLastImageView.setImageResource(R.drawable.icon_sidebar_more);
                    mLastImageResId = R.drawable.icon_sidebar_more;
                } else {
                    ((MainFragmentActivity)mActivity).mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                break;
            case R.id.help:
                if (mLastItem != mHelp) {
                    ((MainFragmentActivity)mActivity).switchFragment(new HelpFragment());
                    mLastImageView.setImageResource(mLastImageResId);
                    mLastItem.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                    mLastItem = mHelp;
                    mLastImageView = (ImageView) mLastItem.findViewById(R.id.help_icon);
                    mLastImageView.setImageResource(R.drawable.icon_sidebar_help);
                    mLastImageResId = R.drawable.icon_sidebar_help;
                } else {
                    ((MainFragmentActivity)mActivity).mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                break;
            // Clicks from any view other than these rows are ignored.
            default:
                break;
        }
    }
}
