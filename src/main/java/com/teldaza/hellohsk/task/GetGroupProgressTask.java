/*
 * Reads the per-group topic tallies of one lesson from TopicDBHelper on a worker thread. It then
 * hands the map, keyed by integer, to the PracticeFragment on the main thread.
 */
package com.teldaza.hellohsk.task;

import android.content.Context;
import android.os.AsyncTask;

import com.teldaza.hellohsk.db.TopicDBHelper;
import com.teldaza.hellohsk.fragment.PracticeFragment;
import com.teldaza.hellohsk.pojo.TopicGroup;

import java.util.Map;

/** Counts each topic group's finished topics and shows them on the group popup. */
public class GetGroupProgressTask extends AsyncTask<String, Void, Map<Integer, TopicGroup>> {
	private Context mContext;
	private PracticeFragment fragment;

	public GetGroupProgressTask(Context context, PracticeFragment fragment) {
		// Only the application context is kept for the database helper, but the fragment itself is
		// still referenced until the task ends.
		mContext = context.getApplicationContext();
		this.fragment = fragment;
	}

	@Override
	protected Map<Integer, TopicGroup> doInBackground(String... lessonId) {
		// Only the first lesson id is used, so execute must be given at least one or this throws.
		return new TopicDBHelper(mContext).getGroupProgress(lessonId[0]);
	}

	@Override
	protected void onPostExecute(Map<Integer, TopicGroup> groups) {
		fragment.showGroupProgress(groups);
	}
}
