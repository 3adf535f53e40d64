/*
 * Server reply for lesson attributes: a success flag and the records. Having no setters or
 * constructor, it is filled only by reflective parsing.
 */
package com.teldaza.hellohsk.pojo;

import java.util.List;

public class LessonAttributeBean {
	private boolean success;
	private List<LessonAttribute> records;

	public boolean isSuccess() {
		return success;
	}

	public List<LessonAttribute> getRecords() {
		return records;
	}
}
