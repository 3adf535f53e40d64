/*
 * Builds unexecuted OkHttp calls to the app server. Callers run them with execute, as the tasks
 * do, and must consume or close the response body. url joins Constants.SERVER_URL with a relative
 * path, so the base has to end in "/". get and post wrap a built URL or a form into a call on the
 * one shared client.
 */
package com.teldaza.hellohsk.service;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.teldaza.hellohsk.pojo.PayMent;
import com.teldaza.hellohsk.pojo.ReplyRecord;
import com.teldaza.hellohsk.utils.Constants;

/** OkHttp calls to the app server at Constants.SERVER_URL. */
public class NetWorkService {
	/**
	 * Static, so all the short-lived NetWorkService objects that the tasks create share one client
	 * and its connection pool.
	 */
	private static final OkHttpClient CLIENT = new OkHttpClient();

	private HttpUrl.Builder url(String path) {
		// SERVER_URL is read on every call, so changing it affects later calls. HttpUrl.parse
		// returns null for a malformed address, which makes newBuilder throw here.
		return HttpUrl.parse(Constants.SERVER_URL + path).newBuilder();
	}

	private Call get(HttpUrl.Builder url) {
		return CLIENT.newCall(new Request.Builder().url(url.build()).build());
	}

	private Call post(String path, FormEncodingBuilder form) {
		return CLIENT.newCall(new Request.Builder().url(url(path).build()).post(form.build()).build());
	}

	/** Plain text reply: the archive's address, empty when the server has no such lesson. */
	public Call getOkDownLoadUrlByCpid(String cpid) {
		return get(url("app/api/lesson/download").addQueryParameter("cpid", cpid));
	}

	/**
	 * Every parameter is sent as a query string on a GET.
	 */
	public Call getCallToLessonAttribute(String uid, String lang, String productId, String orgId,
			String type) {
		return get(url("app/api/lesson/attribute").addQueryParameter("uid", uid)
				.addQueryParameter("lang", lang).addQueryParameter("productId", productId)
				.addQueryParameter("orgId", orgId).addQueryParameter("type", type));
	}

	/**
	 * The order id comes from payMent, but the user id is the separate userId argument, not
	 * payMent's own.
	 */
	public Call getCallTopaymentResult(PayMent payMent, String userId, String productId, String lang) {
		return post("app/api/payment/result", new FormEncodingBuilder()
				.add("orderId", payMent.getOrderID()).add("userId", userId)
				.add("productId", productId).add("lang", lang));
	}

	/** records: the practice records as a JSON array. */
	public Call getCallToPracticeRecord(String orgId, String courseId, String uid, String records) {
		// A null courseId is sent as the empty string, while the other fields go as given.
		return post("app/api/practice/record", new FormEncodingBuilder().add("orgId", orgId)
				.add("courseId", courseId == null ? "" : courseId).add("uid", uid)
				.add("records", records));
	}

	/**
	 * Only the new question (newContent) and its timeStamp are sent; the stored thread in contents
	 * is not.
	 */
	public Call getCallToAskReply(ReplyRecord record) {
		return post("app/api/reply/ask", new FormEncodingBuilder().add("uid", record.getUid())
				.add("orgId", record.getOrgId()).add("courseId", record.getCourseId())
				.add("lessonId", record.getLessonId()).add("topicId", record.getTopicId())
				.add("content", record.getNewContent()).add("time", record.getTimeStamp()));
	}

	/**
	 * Fetches one user's full thread on one topic; SynchReplyTask reads the "Success" and
	 * "Contents" keys of the reply.
	 */
	public Call getCallToReplyThread(String uid, String topicId) {
		return get(url("app/api/reply/thread").addQueryParameter("uid", uid)
				.addQueryParameter("topicId", topicId));
	}
}
