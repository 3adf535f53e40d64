package com.teldaza.hellohsk.bo;

import android.content.Context;

import com.teldaza.hellohsk.db.TopicDBHelper;
import com.teldaza.hellohsk.pojo.Topic;
import com.teldaza.hellohsk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/** Builds a lesson's topics from its practice.xml elements or from the database. */
public class TopicGenerator {
	public static int getTopicCount(Context context, String lessonId) {
		return new TopicDBHelper(context).getTopicCount(lessonId);
	}

	/** All count topics, or with groupId above 0 that group's 20. */
	public static List<Topic> getTopics(Context context, String lessonId, int groupId, int count,
			boolean isSaved, List<Element> elements) {
		int offset = groupId > 0 ? (groupId - 1) * Utils.GROUP_SIZE : 0;
		int limit = groupId > 0 ? Utils.GROUP_SIZE : count;
		if (isSaved) {
			return new TopicDBHelper(context).getTopics(lessonId, offset, limit);
		}
		List<Topic> all = toTopics(elements);
		return new ArrayList<Topic>(all.subList(Math.min(offset, all.size()),
				Math.min(offset + limit, all.size())));
	}

	/** One topic per element: attributes Oid, Type, Question, ReferAnswer, Audio. */
	public static List<Topic> toTopics(List<Element> elements) {
		List<Topic> topics = new ArrayList<Topic>();
		if (elements != null) {
			for (Element e : elements) {
				topics.add(new Topic(e.attributeValue("Oid"), e.attributeValue("Type"),
						e.attributeValue("Question"), e.attributeValue("ReferAnswer"),
						e.attributeValue("Audio")));
			}
		}
		return topics;
	}
}
