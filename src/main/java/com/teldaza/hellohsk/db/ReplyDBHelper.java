/*
 * Keeps one stored thread string for each pair of uid and topic id, using the shared database.
 */
package com.teldaza.hellohsk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** The last known question-and-answer thread of each topic, per user. */
public class ReplyDBHelper {
	private SQLiteDatabase db;

	public ReplyDBHelper(Context context) {
		db = DBOpenHelper.get(context);
	}

	/** The stored thread, or null. */
	public String getContents(String uid, String topicId) {
		Cursor c = db.rawQuery("SELECT contents FROM reply WHERE uid = ? AND topic_id = ?",
				new String[] { uid, topicId });
		// Only the first matching row is read.
		String contents = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return contents;
	}

	/**
	 * Deletes before inserting, so each pair keeps at most one row.
	 */
	public void saveContents(String uid, String topicId, String contents) {
		db.delete("reply", "uid = ? AND topic_id = ?", new String[] { uid, topicId });
		ContentValues v = new ContentValues();
		v.put("uid", uid);
		v.put("topic_id", topicId);
		v.put("contents", contents);
		db.insert("reply", null, v);
	}
}
