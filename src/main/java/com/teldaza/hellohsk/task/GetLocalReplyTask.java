/*
 * Fills a ReplyRecord's contents with the thread stored for its uid and topic on a worker thread.
 * It then gives the record to the ReplyService with from 0 and no error message.
 */
package com.teldaza.hellohsk.task;

import android.content.Context;
import android.os.AsyncTask;

import com.teldaza.hellohsk.db.ReplyDBHelper;
import com.teldaza.hellohsk.pojo.ReplyRecord;
import com.teldaza.hellohsk.service.ReplyService;

/** Puts the stored thread of the record's topic into the record and hands it on. */
public class GetLocalReplyTask extends AsyncTask<Void, Void, ReplyRecord> {
	private Context mContext;
	private ReplyRecord record;
	private ReplyService service;

	public GetLocalReplyTask(Context context, ReplyRecord record, ReplyService service) {
		mContext = context.getApplicationContext();
		this.record = record;
		this.service = service;
	}

	@Override
	protected ReplyRecord doInBackground(Void... params) {
		String contents = new ReplyDBHelper(mContext).getContents(record.getUid(), record.getTopicId());
		// When nothing is stored, any contents already on the record stay as they are.
		if (contents != null) {
			record.setContents(contents);
		}
		return record;
	}

	@Override
	protected void onPostExecute(ReplyRecord result) {
		// from 0 marks a local read. SynchReplyTask uses 1 after a fetch, 2 after a send and -1 on
		// failure.
		service.setCurrentReply(result, 0, null);
	}
}
