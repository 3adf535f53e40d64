/*
 * Converts parsed XML elements into topics with TopicGenerator and stores them under a lesson id
 * through TopicDBHelper, on a worker thread and with no result.
 */
package com.teldaza.hellohsk.task;

import android.content.Context;
import android.os.AsyncTask;

import com.teldaza.hellohsk.bo.TopicGenerator;
import com.teldaza.hellohsk.db.TopicDBHelper;

import java.util.List;

import org.dom4j.Element;

/** Saves a lesson's topics read from practice.xml, so that later opens read the database. */
public class SaveTopicsTask extends AsyncTask<String, Void, Void> {
	private Context mContext;
	private List<Element> elements;

	public SaveTopicsTask(Context context, List<Element> elements) {
		mContext = context.getApplicationContext();
		this.elements = elements;
	}

	@Override
	protected Void doInBackground(String... lessonId) {
		// Only the first lesson id is read. The conversion of elements also happens on the worker
		// thread, not on the caller's.
		new TopicDBHelper(mContext).saveTopics(lessonId[0], TopicGenerator.toTopics(elements));
		return null;
	}
}
