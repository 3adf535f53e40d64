/*
 * Reads and replaces, per org, which lessons are free, using the shared database.
 */
package com.teldaza.hellohsk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teldaza.hellohsk.pojo.LessonAttribute;

import java.util.ArrayList;
import java.util.List;

/** Lesson attributes (free flags) kept per org. */
public class LessonDBHelper {
	private SQLiteDatabase db;

	public LessonDBHelper(Context context) {
		db = DBOpenHelper.get(context);
	}

	/**
	 * Returns an empty list when the org has no rows.
	 */
	public List<LessonAttribute> queryLessonAttributeByOrgId(String orgId) {
		List<LessonAttribute> list = new ArrayList<LessonAttribute>();
		Cursor c = db.rawQuery("SELECT lid, free FROM lesson_attribute WHERE org_id = ?",
				new String[] { orgId });
		while (c.moveToNext()) {
			list.add(new LessonAttribute(c.getString(0), c.getInt(1)));
		}
		c.close();
		return list;
	}

	/**
	 * Deletes the org's rows and inserts the new ones in one transaction. If an insert throws, the
	 * transaction is never marked successful, so it rolls back and the old rows stay. An empty
	 * list leaves the org with no rows.
	 */
	public void saveLessonsAttribute(List<LessonAttribute> attrs, String orgId) {
		db.beginTransaction();
		try {
			db.delete("lesson_attribute", "org_id = ?", new String[] { orgId });
			for (LessonAttribute attr : attrs) {
				ContentValues values = new ContentValues();
				values.put("org_id", orgId);
				values.put("lid", attr.getLid());
				values.put("free", attr.getFree());
				db.insert("lesson_attribute", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
