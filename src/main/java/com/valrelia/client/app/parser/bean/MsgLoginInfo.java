/*
 * Plain Serializable holder of the login reply's user data; it has no logic, and every field is
 * set through its setter.
 */
package com.valrelia.client.app.parser.bean;

import java.io.Serializable;

/**
 * The "loginInfo" object of the login reply (sex: 0 male, 1 female; self_car: 1 owns a car).
 */
public class MsgLoginInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Token issued by the server; ApiRequest's CODE_TOKEN_EXPIRED replies refer to an unknown or
	 * expired token.
	 */
	private String token;
	private String name;
	private String phone;
	/**
	 * Ints, so unset values read 0, which for sex means male and for self_car means no car.
	 */
	private int sex;
	private int self_car;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getSelf_car() {
		return self_car;
	}

	public void setSelf_car(int self_car) {
		this.self_car = self_car;
	}
}
