/*
 * A read-only notice: its title, its content, its creation time as text and a read flag. The
 * messages list marks each row whose flag is false with 未读.
 */
package com.valrelia.client.app.beans;

import java.io.Serializable;

/**
 * A notice sent to the rider.
 */
public class Notice implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String title;
	private String content;
	private String createTime;
	private boolean read;

	public Long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public boolean isRead() {
		return read;
	}
}
