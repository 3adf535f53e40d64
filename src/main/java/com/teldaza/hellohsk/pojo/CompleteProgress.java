/*
 * Carries one user's progress on one lesson: counts per section, a total and a status, keyed by
 * org, course and lesson. The three-argument constructor leaves uid and the counts unset, and
 * GetLocalCPTask fills uid before querying.
 */
package com.teldaza.hellohsk.pojo;

public class CompleteProgress {
	public String orgId, courseId, lessonId, uid;
	public int intro, words, phrase, practice, total, status;
	public boolean fromServer;

	public CompleteProgress() {
	}

	public CompleteProgress(String orgId, String courseId, String lessonId) {
		this.orgId = orgId;
		this.courseId = courseId;
		this.lessonId = lessonId;
	}
}
