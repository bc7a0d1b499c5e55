/*
 * Keeps the signed-in rider's account in memory and mirrors it to a private preferences file, so a
 * login survives restarts. The constructor rebuilds the account from that file. setAccount writes
 * the account back and announces the login, or logs out when it is given null. logout clears the
 * fields, the file and the coupon selections, then calls the parent's logout and sends a local
 * broadcast. Callers read the token through getToken, which prefers the account's own token over
 * the stored field.
 */
package com.valrelia.client.app.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.valrelia.client.app.common.account.AccountManager;
import com.valrelia.client.app.manager.CouponManager;

public class KKAccountManager extends AccountManager {

    private static final String ACCOUNT_CACHE_PREFERENCE_NAME = "account_cache";
    private static final String ACCOUNT_CACHE_KEY_MOBILE = "account_mobile";
    private static final String ACCOUNT_CACHE_KEY_TOKEN = "account_token";
    private static final String ACCOUNT_CACHE_KEY_NAME = "account_name";
    private static final String ACCOUNT_CACHE_KEY_SEX = "account_sex";
    private static final String ACCOUNT_CACHE_KEY_HAS_CAR = "account_has_car";
    private static final String ACCOUNT_CACHE_KEY_HOME_ADDRESS = "account_home_address";
    private static final String ACCOUNT_CACHE_KEY_OFFICE_ADDRESS = "account_office_address";

//    缓存用户数据
    private KKAccount mAccount;
    /**
     * Last token seen. getToken refreshes it from the account whenever one is set, and logout sets
     * it to null.
     */
    private String mToken;
    /**
     * Needed to open the preferences file and to send the local broadcast in logout.
     */
    private Context mContext;



    public KKAccountManager(Context context){
        mContext = context;
        loadAccountCache();
    }

    @Override
    public KKAccount getAccount() {
        return mAccount;
    }

    public void setAccount(KKAccount account) {
        // Assigned before caching because cacheAccount reads this field, so the preferences
        // already hold the new account when notifyAccountDidLogin runs.
        mAccount = account;
        if (mAccount==null){
            logout();
        }else {
            cacheAccount();
            notifyAccountDidLogin();
        }

    }

    @Override
    public boolean isAccountLogin() {
        // Both must be present: an account whose own token is null counts as logged out.
        return  mAccount != null && getToken() != null;

    }


    @Override
    public void logout() {
        // Cleared before the parent logout and the broadcast, so anything reacting to them already
        // sees isAccountLogin return false.
        mAccount = null;
        mToken = null;
        clearAccountCache();
        // the rider's coupons and his pick go with him
        CouponManager.instance().setCustomerCoupons(null);
        CouponManager.instance().setTargetCoupon(null);
        super.logout();
        // the second version's screens hear of it as a login change made elsewhere
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.valrelia.client.app.BROADCAST_ACTION_OTHER_LOGIN_CHANGED"));
    }

    @Override
    public String getToken() {
        if (mAccount!=null){
            mToken = mAccount.getToken();
        }
        return mToken;
    }




    private void clearAccountCache(){
        SharedPreferences sp =
                mContext.getSharedPreferences(ACCOUNT_CACHE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(ACCOUNT_CACHE_KEY_MOBILE);
        editor.remove(ACCOUNT_CACHE_KEY_TOKEN);
        editor.remove(ACCOUNT_CACHE_KEY_NAME);
        editor.remove(ACCOUNT_CACHE_KEY_SEX);
        editor.remove(ACCOUNT_CACHE_KEY_HOME_ADDRESS);
        editor.remove(ACCOUNT_CACHE_KEY_OFFICE_ADDRESS);
        editor.remove(ACCOUNT_CACHE_KEY_HAS_CAR);
        // commit writes synchronously, so the keys are gone before logout continues.
        editor.commit();
    }
    private void loadAccountCache(){
        SharedPreferences sp =
                mContext.getSharedPreferences(ACCOUNT_CACHE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String token = sp.getString(ACCOUNT_CACHE_KEY_TOKEN, "");
        String mobile = sp.getString(ACCOUNT_CACHE_KEY_MOBILE,"");
        String name = sp.getString(ACCOUNT_CACHE_KEY_NAME, "");
        String home = sp.getString(ACCOUNT_CACHE_KEY_HOME_ADDRESS, "");
        String office = sp.getString(ACCOUNT_CACHE_KEY_OFFICE_ADDRESS, "");
        int sex = sp.getInt(ACCOUNT_CACHE_KEY_SEX,0);
        int hasCar = sp.getInt(ACCOUNT_CACHE_KEY_HAS_CAR,0);
        // A cached account is restored only when both token and mobile are non-empty, otherwise
        // mAccount stays null. Missing keys come back as their defaults, so an account saved
        // without a name reloads with an empty name rather than null, and sex and hasCar read as
        // 0.
        if(token.length()>0&&mobile.length()>0){
            KKAccount account  = new KKAccount();
            account.setToken(token);
            account.setMobile(mobile);
            account.setName(name);
            account.setHomeAddress(home);
            account.setOfficeAddress(office);
            account.setSex(sex);
            account.setHasCar(hasCar);
            mAccount = account;
        }
    }
    private void cacheAccount(){
        SharedPreferences sp =
                mContext.getSharedPreferences(ACCOUNT_CACHE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ACCOUNT_CACHE_KEY_TOKEN, mAccount.getToken());
        editor.putString(ACCOUNT_CACHE_KEY_MOBILE, mAccount.getMobile());
        // Optional fields are removed when null, so a value left by an earlier account cannot be
        // reloaded together with this one.
        if (mAccount.getName()!=null){
            editor.putString(ACCOUNT_CACHE_KEY_NAME, mAccount.getName());
        }else {
            editor.remove(ACCOUNT_CACHE_KEY_NAME);
        }
        editor.putInt(ACCOUNT_CACHE_KEY_SEX, mAccount.getSex());
        editor.putInt(ACCOUNT_CACHE_KEY_HAS_CAR, mAccount.getHasCar());
        if (mAccount.getHomeAddress()!=null){
            editor.putString(ACCOUNT_CACHE_KEY_HOME_ADDRESS, mAccount.getHomeAddress());
        }else {
            editor.remove(ACCOUNT_CACHE_KEY_HOME_ADDRESS);
        }
        if (mAccount.getOfficeAddress()!=null){
            editor.putString(ACCOUNT_CACHE_KEY_OFFICE_ADDRESS, mAccount.getOfficeAddress());
        }else {
            editor.remove(ACCOUNT_CACHE_KEY_OFFICE_ADDRESS);
        }
        editor.commit();

    }


}
