/*
 * A read-only setting pair; callers must parse the text value themselves.
 */
package com.valrelia.client.app.beans.system;

/**
 * A server setting: its id and its value as text.
 */
public class Parameter {
	private String id;
	private String value;

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
