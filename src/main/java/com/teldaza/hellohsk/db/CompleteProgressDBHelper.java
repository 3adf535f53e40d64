package com.teldaza.hellohsk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teldaza.hellohsk.pojo.CompleteProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The user's completed progress per lesson; status 1 = not yet uploaded, 0 = as on the server. */
public class CompleteProgressDBHelper {
	private SQLiteDatabase db;

	public CompleteProgressDBHelper(Context context) {
		db = DBOpenHelper.get(context);
	}

	/** The user's records of the org, and of the course when set, whatever their status. */
	public List<CompleteProgress> queryListTotal(CompleteProgress cp) {
		return query(cp, false);
	}

	/** As queryListTotal, and of the status when it is set (above 0). */
	public List<CompleteProgress> queryList(CompleteProgress cp) {
		return query(cp, cp.status > 0);
	}

	private List<CompleteProgress> query(CompleteProgress cp, boolean byStatus) {
		StringBuilder where = new StringBuilder("org_id = ? AND uid = ?");
		List<String> args = new ArrayList<String>();
		args.add(cp.orgId);
		args.add(cp.uid);
		if (cp.courseId != null) {
			where.append(" AND course_id = ?");
			args.add(cp.courseId);
		}
		if (byStatus) {
			where.append(" AND status = ?");
			args.add(String.valueOf(cp.status));
		}
		List<CompleteProgress> list = new ArrayList<CompleteProgress>();
		Cursor c = db.query("complete_progress", null, where.toString(),
				args.toArray(new String[0]), null, null, null);
		while (c.moveToNext()) {
			CompleteProgress p = new CompleteProgress(c.getString(0), c.getString(1), c.getString(2));
			p.uid = c.getString(3);
			p.intro = c.getInt(4);
			p.words = c.getInt(5);
			p.phrase = c.getInt(6);
			p.practice = c.getInt(7);
			p.total = c.getInt(8);
			p.status = c.getInt(9);
			list.add(p);
		}
		c.close();
		return list;
	}

	/** The server's records replace the uid's local ones of the same lessons, with status 0. */
	public void merge(Map<String, CompleteProgress> records, String uid) {
		db.beginTransaction();
		try {
			for (CompleteProgress p : records.values()) {
				db.delete("complete_progress", "org_id = ? AND lesson_id = ? AND uid = ?",
						new String[] { p.orgId, p.lessonId, uid });
				ContentValues v = new ContentValues();
				v.put("org_id", p.orgId);
				v.put("course_id", p.courseId);
				v.put("lesson_id", p.lessonId);
				v.put("uid", uid);
				v.put("intro", p.intro);
				v.put("words", p.words);
				v.put("phrase", p.phrase);
				v.put("practice", p.practice);
				v.put("total", p.total);
				v.put("status", 0);
				db.insert("complete_progress", null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
