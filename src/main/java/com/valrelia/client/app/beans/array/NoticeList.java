/*
 * Wraps notices; MessageFragment treats a null list as an empty one.
 */
package com.valrelia.client.app.beans.array;

import com.valrelia.client.app.beans.Notice;

import java.util.List;

public class NoticeList {
	public List<Notice> noticeList;
}
