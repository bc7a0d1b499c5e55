/*
 * Bean that carries one MsgLoginInfo through plain get and set accessors, on top of IBasic.
 */
package com.valrelia.client.app.parser.bean;

public class LoginInfo extends IBasic {
    private static final long serialVersionUID = 1L;
    private MsgLoginInfo loginInfo;

    public MsgLoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(MsgLoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

}
