/*
 * Stores each lesson's topics with seq set to their list index. Pages of topics are read back by
 * seq with offset and limit. getGroupProgress groups rows by seq / Utils.GROUP_SIZE to count
 * answered topics per group.
 */
package com.teldaza.hellohsk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teldaza.hellohsk.pojo.Topic;
import com.teldaza.hellohsk.pojo.TopicGroup;
import com.teldaza.hellohsk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A lesson's topics in their order (seq from 0), with the learner's answer once given. */
public class TopicDBHelper {
	private SQLiteDatabase db;

	public TopicDBHelper(Context context) {
		db = DBOpenHelper.get(context);
	}

	public void clearTopicByLid(String lid) {
		db.delete("topic", "lid = ?", new String[] { lid });
	}

	/**
	 * COUNT(*) always returns one row, so this is 0 for an unknown lid.
	 */
	public int getTopicCount(String lid) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM topic WHERE lid = ?", new String[] { lid });
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/** The topics from seq offset on, at most limit of them (all when limit is -1). */
	public List<Topic> getTopics(String lid, int offset, int limit) {
		List<Topic> topics = new ArrayList<Topic>();
		// LIMIT and OFFSET are bound as strings. Offset 20 with limit 20 returns seq 20 to 39. The
		// answer column is not read.
		Cursor c = db.rawQuery("SELECT oid, type, question, refer_answer, audio FROM topic"
				+ " WHERE lid = ? ORDER BY seq LIMIT ? OFFSET ?",
				new String[] { lid, String.valueOf(limit), String.valueOf(offset) });
		while (c.moveToNext()) {
			topics.add(new Topic(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
					c.getString(4)));
		}
		c.close();
		return topics;
	}

	/**
	 * Replaces all of the lesson's topics in one transaction, so readers never see a half-written
	 * list. A failed insert rolls back to the old rows.
	 */
	public void saveTopics(String lid, List<Topic> topics) {
		db.beginTransaction();
		try {
			clearTopicByLid(lid);
			for (int i = 0; i < topics.size(); i++) {
				Topic t = topics.get(i);
				ContentValues v = new ContentValues();
				v.put("lid", lid);
				v.put("seq", i);
				v.put("oid", t.getOid());
				v.put("type", t.getType());
				v.put("question", t.getQuestion());
				v.put("refer_answer", t.getReferAnswer());
				v.put("audio", t.getAudio());
				db.insert("topic", null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Per 1-based group: its topic count and how many of them hold an answer. */
	public Map<Integer, TopicGroup> getGroupProgress(String lid) {
		// Groups with no rows are absent from the map.
		Map<Integer, TopicGroup> groups = new HashMap<Integer, TopicGroup>();
		Cursor c = db.rawQuery("SELECT seq, answer FROM topic WHERE lid = ?", new String[] { lid });
		while (c.moveToNext()) {
			// With a group size of 20, seq 0 to 19 fall in group 1 and seq 20 starts group 2.
			int groupId = c.getInt(0) / Utils.GROUP_SIZE + 1;
			TopicGroup group = groups.get(groupId);
			if (group == null) {
				group = new TopicGroup();
				groups.put(groupId, group);
			}
			group.total++;
			// A null or empty answer does not count as finished.
			if (!c.isNull(1) && c.getString(1).length() > 0) {
				group.finished++;
			}
		}
		c.close();
		return groups;
	}
}
