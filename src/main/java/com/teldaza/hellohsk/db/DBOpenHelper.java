/*
 * One SQLiteOpenHelper is made on first use from the application context, and get hands out its
 * writable database. onCreate makes five tables at version 1: lesson attributes, completed
 * progress, topics, payments and replies.
 */
package com.teldaza.hellohsk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database; one shared instance so that tasks on several threads don't lock each other out. */
public class DBOpenHelper extends SQLiteOpenHelper {
	private static DBOpenHelper instance;

	private DBOpenHelper(Context context) {
		super(context, "hellohsk.db", null, 1);
	}

	/**
	 * synchronized so that two threads calling at once cannot create two helpers. The application
	 * context keeps the static helper from holding an activity.
	 */
	public static synchronized SQLiteDatabase get(Context context) {
		if (instance == null) {
			instance = new DBOpenHelper(context.getApplicationContext());
		}
		// SQLiteOpenHelper keeps its open database, so repeated calls share one connection.
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE lesson_attribute (org_id TEXT, lid TEXT, free INTEGER)");
		db.execSQL("CREATE TABLE complete_progress (org_id TEXT, course_id TEXT, lesson_id TEXT, uid TEXT,"
				+ " intro INTEGER, words INTEGER, phrase INTEGER, practice INTEGER, total INTEGER, status INTEGER)");
		// seq holds a topic's index in its lesson's list. answer stays empty until the learner
		// answers.
		db.execSQL("CREATE TABLE topic (lid TEXT, seq INTEGER, oid TEXT, type TEXT, question TEXT,"
				+ " refer_answer TEXT, audio TEXT, answer TEXT)");
		db.execSQL("CREATE TABLE payment (order_id TEXT, user_id TEXT, uid TEXT)");
		db.execSQL("CREATE TABLE reply (uid TEXT, topic_id TEXT, contents TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
