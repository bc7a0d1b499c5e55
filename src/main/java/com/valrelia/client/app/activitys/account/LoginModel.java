/*
 * Runs a two-step mobile login: first it requests an auth code for a phone number, then it logs in
 * with the number and that code. Input is checked locally before anything is sent. Rejected input
 * is reported through the listener's onError at once, during the req call. Accepted input becomes
 * a request from RequestFactory, queued on the app's network manager. The response reaches one of
 * two inner listeners, which map errno to a listener callback. On a successful login, the
 * response's loginInfo is first stored as the current KKAccount in the account manager, and only
 * then is onLoginSuccess fired.
 */
package com.valrelia.client.app.activitys.account;

import android.content.Context;

import com.valrelia.client.app.account.KKAccount;
import com.valrelia.client.app.api.RequestFactory;
import com.valrelia.client.app.app.KKAppProxy;
import com.valrelia.client.app.network.ApiJsonRequest;
import com.valrelia.client.app.network.ApiRequest;
import com.valrelia.client.app.network.EDJError;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginModel {

    /**
     * Validation failures reach onError synchronously, inside reqFetchAuthCode or reqLogin.
     * Network outcomes arrive later, from the request listeners.
     */
    public interface LoginModelListener {
        public void onError(String errorMessage);
        public void onFetchAuthCodeSuccess();
        public void onLoginSuccess();
    }

    private Context mContext;
    /**
     * Holds only the most recently queued request. Each req call replaces it, and it is not
     * cleared when a response arrives.
     */
    private ApiJsonRequest mRequest;
    private LoginModelListener mListener;

    /**
     * Saved when a login is sent, so the phone field can fall back to it if the response omits the
     * number.
     */
    private String mLoginMobile;

    private AuthCodeRequestListenerImpl mAuthCodeRequestListener = new AuthCodeRequestListenerImpl();
    /**
     * Each listener is created once and reused for every request of its kind.
     */
    private LoginRequestListenerImpl mLoginRequestListener = new LoginRequestListenerImpl();

    public LoginModel(Context context) {
        mContext = context;
    }

    public LoginModelListener getListener() {
        return mListener;
    }

    public void setListener(LoginModelListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Reaches only the latest request, because earlier ones were overwritten in mRequest. Calling
     * it again does nothing, since the field is nulled.
     */
    public void cancel() {
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }

    /**
     * Returns true only when a request was queued, so the caller knows to show progress. False
     * means onError has already been sent. The mobile argument must be non-null, because
     * validateMobile calls length() on it.
     */
    public boolean reqFetchAuthCode(String mobile) {
        boolean bReqFlag = true;

        if (!validateMobile(mobile)) {
            bReqFlag = false;
        } else {
            mRequest = RequestFactory.createMobileAuthCodeRequest(mobile);
            mRequest.setListener(mAuthCodeRequestListener);
            KKAppProxy.getProxy().getNetworkManager().enqueueRequest(mRequest);
        }
        return bReqFlag;
    }

    /**
     * The mobile number is checked before the code, so each call reports at most one error. For
     * example, an empty mobile with an empty code yields only the mobile message. The mobile is
     * stored before queuing, so the login listener can use it as a fallback.
     */
    public boolean reqLogin(String mobile, String authCode, String mLoginType) {
        boolean bReqFlag = true;

        if (!validateMobile(mobile)) {
            bReqFlag = false;
        } else if (!validateAuthCode(authCode)) {
            bReqFlag = false;
        } else {
            mLoginMobile = mobile;
            mRequest = RequestFactory.createLoginRequest(mobile, authCode,mLoginType);
            mRequest.setListener(mLoginRequestListener);
            KKAppProxy.getProxy().getNetworkManager().enqueueRequest(mRequest);
        }
        return bReqFlag;
    }

    /**
     * Empty input gets its own message. Otherwise the number must be exactly 11 characters in 0-9:
     * "12345678901" passes, while a 10-digit string or one with an inner space fails with the
     * second message.
     */
    private boolean validateMobile(String mobile) {
        boolean bVaildFlag = false;
        if (mobile.length() == 0) {
            notifyError("请输入手机号");
        } else if(!mobile.matches("^\\d{11}$")){
            notifyError("请正确输入手机号");
        } else {
            bVaildFlag = true;
        }
        return bVaildFlag;
    }

    /**
     * Only emptiness is checked here. Length and format of the code are not.
     */
    private boolean validateAuthCode(String authCode) {
        boolean bVaildFlag = true;
        if (authCode.length() == 0) {
            notifyError("请输入验证码");
            bVaildFlag = false;
        }
        
        return bVaildFlag;
    }
    
    /**
     * Each notify helper drops the event when no listener is set, so a req call can return false
     * without any message being shown.
     */
    private void notifyError(String errorMessage) {
        if(getListener() != null) {
            getListener().onError(errorMessage);
        }
    }
    
    private void notifyFetchAuthCodeSuccess() {
        if(getListener() != null) {
            getListener().onFetchAuthCodeSuccess();
        }
    }
    
    private void notifyLoginSuccess() {
        if(getListener() != null) {
            getListener().onLoginSuccess();
        }
    }
    
    private class AuthCodeRequestListenerImpl implements ApiRequest.ApiRequestListener<JSONObject> {

        @Override
        public void onRequestSuccess(JSONObject response, int errno, String error) {
            // Only errno 2000 counts as success. Any other value passes the server's own error
            // text to onError.
            if (errno == 2000) {
                notifyFetchAuthCodeSuccess();
            } else {
                notifyError(error);
            }
        }

        @Override
        public void onRequestError(EDJError error) {
            notifyError("网络连接失败");
        }
        
    }
    
    private class LoginRequestListenerImpl implements ApiRequest.ApiRequestListener<JSONObject> {

        @Override
        public void onRequestSuccess(JSONObject response, int errno, String error) {
            if (errno == 2000) {   // 登录成功
                // Missing fields fall back to defaults: token and name to "", sex and self_car to
                // 0, and phone to the mobile that was sent.
                JSONObject result = response.optJSONObject("loginInfo");
                String token = result.optString("token", "");
                String name = result.optString("name", "");
                String mobile = result.optString("phone", mLoginMobile);
                int sex = result.optInt("sex", 0);
                int hasCar = result.optInt("self_car",0);

                String homeAddr = null;
                String companyAddr = null;
                // Address entries of type 1 fill the home address and type 2 the company address,
                // and other types are ignored. A repeated type keeps the last entry. With no
                // array, both addresses stay null.
                JSONArray jsonArr = result.optJSONArray("address");
                if (jsonArr != null) {
                    int arrLen = jsonArr.length();
                    for (int index=0; index<arrLen; ++index) {
                        JSONObject addrJson = jsonArr.optJSONObject(index);
                        int type = addrJson.optInt("type", 0);
                        if (type == 1) {
                            homeAddr = addrJson.optString("address");
                        } else if (type == 2) {
                            companyAddr = addrJson.optString("address");
                        }
                    }
                }

                // A fresh account replaces the stored one before the listener is told, so
                // onLoginSuccess can read it back from the account manager.
                KKAccount account = new KKAccount();
                account.setMobile(mobile);
                account.setToken(token);
                account.setName(name);
                account.setSex(sex);
                account.setHasCar(hasCar);
                account.setHomeAddress(homeAddr);
                account.setOfficeAddress(companyAddr);
                KKAppProxy.getProxy().getAccountManager().setAccount(account);
                notifyLoginSuccess();
            } else {   // 登录失败
                notifyError(error);
            }
        }

        @Override
        public void onRequestError(EDJError error) {
            notifyError("网络连接错误");
        }
    }
}
