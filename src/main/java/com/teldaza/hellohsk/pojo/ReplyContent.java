/*
 * One message of a topic's thread: sender uid, text and time, parsed by Utils.getReplyContents.
 */
package com.teldaza.hellohsk.pojo;

public class ReplyContent {
	private String uid;
	private String content;
	private String time;

	public String getUid() {
		return uid;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}
}
