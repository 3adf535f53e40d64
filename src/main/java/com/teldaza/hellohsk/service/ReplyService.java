package com.teldaza.hellohsk.service;

import com.teldaza.hellohsk.pojo.ReplyRecord;

/** Receives a topic's question-and-answer thread and help-menu changes. */
public interface ReplyService {
	void setCurrentReply(ReplyRecord record, int from, String errMsg);

	void alterMenuVisibility(int id, boolean operation);

	void sendReplySuccess(ReplyRecord replyRecord, int position);
}
