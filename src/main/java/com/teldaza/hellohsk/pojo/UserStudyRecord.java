/*
 * A course and lesson pair with no setters. It is Serializable, so it can be put into a Bundle or
 * Intent.
 */
package com.teldaza.hellohsk.pojo;

import java.io.Serializable;

public class UserStudyRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	private String courseId;
	private String lessonId;

	public UserStudyRecord(String courseId, String lessonId) {
		this.courseId = courseId;
		this.lessonId = lessonId;
	}

	public String getCourseId() {
		return courseId;
	}

	public String getLessonId() {
		return lessonId;
	}
}
