/*
 * Uploads queued practice records from the shared Constants.PRACTICE_RECORDS list and removes them
 * once the server reports success. doInBackground copies the matching records out under the list's
 * lock and posts them as one JSON array. On a true "Success" it removes exactly those objects, so
 * records queued in the meantime stay for a later run. onPostExecute then broadcasts completion
 * locally with flag and courseId.
 */
package com.teldaza.hellohsk.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.squareup.okhttp.Response;
import com.teldaza.hellohsk.pojo.PracticeRecord;
import com.teldaza.hellohsk.service.NetWorkService;
import com.teldaza.hellohsk.utils.Constants;
import com.teldaza.hellohsk.utils.HttpUtils_2;
import com.teldaza.hellohsk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Uploads the pending practice records of the org (and course, when set), then, when needShow,
 * announces ACTION_SYNC_PRACTICE_RECORD_COMPLETE, also after a failed upload.
 */
public class SynchPracticeRecordTask extends AsyncTask<Void, Void, Boolean> {
	private Context mContext;
	private PracticeRecord param;
	private boolean needShow;
	private int flag;

	public SynchPracticeRecordTask(Context context, PracticeRecord param, boolean needShow, int flag) {
		mContext = context.getApplicationContext();
		this.param = param;
		this.needShow = needShow;
		this.flag = flag;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		List<PracticeRecord> records = new ArrayList<PracticeRecord>();
		// Iterating a synchronizedList needs a manual lock on the list itself; without it, a
		// record added by another thread could throw ConcurrentModificationException.
		synchronized (Constants.PRACTICE_RECORDS) {
			for (PracticeRecord r : Constants.PRACTICE_RECORDS) {
				// A null param.courseId matches every course; for example, param (org "a", null)
				// takes the records of org "a" for any course.
				if (param.orgId.equals(r.orgId)
						&& (param.courseId == null || param.courseId.equals(r.courseId))) {
					records.add(r);
				}
			}
		}
		// With nothing to send, no request is made and the run counts as success.
		if (records.isEmpty()) {
			return true;
		}
		try {
			Response response = new NetWorkService().getCallToPracticeRecord(param.orgId,
					param.courseId, Utils.getUid(mContext), HttpUtils_2.GSON.toJson(records)).execute();
			if (!response.isSuccessful()) {
				// The body is closed to release the connection, and the records stay queued.
				response.body().close();
			} else if (new JSONObject(response.body().string()).getBoolean("Success")) {
				// PracticeRecord doesn't override equals, so removeAll matches by identity and
				// removes only the objects just sent.
				Constants.PRACTICE_RECORDS.removeAll(records);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (needShow) {
			// The extras carry the caller's flag and courseId, which may be null, meaning every
			// course.
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(
					new Intent("ACTION_SYNC_PRACTICE_RECORD_COMPLETE").putExtra("flag", flag)
							.putExtra("courseId", param.courseId));
		}
	}
}
