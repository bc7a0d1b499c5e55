/*
 * Holds the logged-in user's token and profile as plain fields, each set on its own. The home and
 * office addresses stay JSON text until a caller parses them. shouldFillProfile judges from the
 * name alone whether the profile screens must run first.
 */
package com.valrelia.client.app.account;

import android.text.TextUtils;

import com.valrelia.client.app.common.account.IAccount;

/**
 * The logged-in user. The home and office addresses are the JSON text of an api.Address.
 */
public class KKAccount implements IAccount {

	private String token;
	private String mobile;
	private String name;
	/** 0 male (先生), 1 female (女士) */
	private int sex;
	/** 1 when the user has a car */
	private int hasCar;
	/**
	 * The JSON text of an Address, read back with new Address(text). It is null until set.
	 */
	private String homeAddress;
	private String officeAddress;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getHasCar() {
		return hasCar;
	}

	public void setHasCar(int hasCar) {
		this.hasCar = hasCar;
	}

	public String getHomeAddress() {
		return homeAddress;
	}

	public void setHomeAddress(String homeAddress) {
		this.homeAddress = homeAddress;
	}

	public String getOfficeAddress() {
		return officeAddress;
	}

	public void setOfficeAddress(String officeAddress) {
		this.officeAddress = officeAddress;
	}

	/**
	 * True while the profile is incomplete: a new user has no name yet and goes through the
	 * profile screens first.
	 */
	public boolean shouldFillProfile() {
		// A null or zero-length name counts as incomplete. A name made only of spaces does not,
		// because isEmpty checks length only.
		return TextUtils.isEmpty(name);
	}
}
