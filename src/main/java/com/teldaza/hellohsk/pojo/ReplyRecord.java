/*
 * Carries one topic's question-and-answer thread between the help screen, the local store and the
 * server. The five-id constructor names the topic and its user. GetLocalReplyTask and
 * SynchReplyTask write the thread text into contents, and SynchReplyTask also sets fromServer when
 * that text came from the server. The result is then handed to a ReplyService, which gets the
 * record itself, not a copy.
 */
package com.teldaza.hellohsk.pojo;

import java.util.List;

public class ReplyRecord {
	private String uid, orgId, courseId, lessonId, topicId;
	/**
	 * newContent and timeStamp hold only the question being sent by getCallToAskReply. contents
	 * holds the whole thread as the JSON text from the server's "Contents" key, as saved by
	 * ReplyDBHelper.
	 */
	private String newContent, timeStamp, contents;
	private List<ReplyContent> msgList;
	private boolean fromServer;

	public ReplyRecord() {
	}

	public ReplyRecord(String uid, String orgId, String courseId, String lessonId, String topicId) {
		this.uid = uid;
		this.orgId = orgId;
		this.courseId = courseId;
		this.lessonId = lessonId;
		this.topicId = topicId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getLessonId() {
		return lessonId;
	}

	public void setLessonId(String lessonId) {
		this.lessonId = lessonId;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public String getNewContent() {
		return newContent;
	}

	public void setNewContent(String newContent) {
		this.newContent = newContent;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public List<ReplyContent> getMsgList() {
		return msgList;
	}

	public void setMsgList(List<ReplyContent> msgList) {
		this.msgList = msgList;
	}

	public boolean isFromServer() {
		return fromServer;
	}

	public void setFromServer(boolean fromServer) {
		this.fromServer = fromServer;
	}
}
