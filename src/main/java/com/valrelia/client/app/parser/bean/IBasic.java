/*
 * Base of reply beans such as HistoryOrder: subclasses inherit code and msg and add their own
 * payload.
 */
package com.valrelia.client.app.parser.bean;

import java.io.Serializable;

/**
 * Envelope of every server reply: the result code (2000 = success) and its message.
 */
public class IBasic implements Serializable {
	private static final long serialVersionUID = 1L;

	private int code;
	private String msg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString() {
		// Two lines; for example, code 2000 and msg ok give "code = 2000", a newline, "msg = ok",
		// and a final newline.
		return "code = " + code + "\n" + "msg = " + msg + "\n";
	}
}
