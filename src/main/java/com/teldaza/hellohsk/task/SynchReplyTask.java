/*
 * Depending on mode, sends a question or fetches a topic's thread through NetWorkService on a
 * worker thread. On a true "Success", the returned "Contents" thread is saved with ReplyDBHelper,
 * put on the record, and the record is marked as coming from the server. Otherwise the server's
 * "Message", if any, is kept. onPostExecute then reports to the ReplyService with from 2 after a
 * send, 1 after a fetch, or -1 with that message.
 */
package com.teldaza.hellohsk.task;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Response;
import com.teldaza.hellohsk.db.ReplyDBHelper;
import com.teldaza.hellohsk.pojo.ReplyRecord;
import com.teldaza.hellohsk.service.NetWorkService;
import com.teldaza.hellohsk.service.ReplyService;

import org.json.JSONObject;

/** Mode 1 sends the record's question, mode 0 fetches its topic's thread; the thread is stored. */
public class SynchReplyTask extends AsyncTask<Void, Void, Boolean> {
	private Context mContext;
	private ReplyRecord record;
	private ReplyService service;
	private int mode;
	/**
	 * Set only when the server answers with Success false; it stays null for HTTP errors and
	 * exceptions.
	 */
	private String errMsg;

	public SynchReplyTask(Context context, ReplyRecord record, ReplyService service, int mode) {
		mContext = context.getApplicationContext();
		this.record = record;
		this.service = service;
		this.mode = mode;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		NetWorkService mService = new NetWorkService();
		// Any mode other than 1 fetches the thread.
		Call call = mode == 1 ? mService.getCallToAskReply(record) : mService.getCallToReplyThread(
				record.getUid(), record.getTopicId());
		try {
			Response response = call.execute();
			if (response.isSuccessful()) {
				JSONObject json = new JSONObject(response.body().string());
				if (json.getBoolean("Success")) {
					String contents = json.getString("Contents");
					// The store is written before the record; if saving throws, the catch returns
					// false and the record keeps its old contents.
					new ReplyDBHelper(mContext).saveContents(record.getUid(), record.getTopicId(), contents);
					record.setContents(contents);
					record.setFromServer(true);
					return true;
				}
				// A reply without "Message" leaves errMsg null, thanks to the null default.
				errMsg = json.optString("Message", null);
			} else {
				// Closing the body releases the connection when the HTTP status is not a success.
				response.body().close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (ok) {
			service.setCurrentReply(record, mode == 1 ? 2 : 1, null);
		} else {
			service.setCurrentReply(record, -1, errMsg);
		}
	}
}
