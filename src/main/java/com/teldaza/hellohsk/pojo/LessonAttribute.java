/*
 * Pairs a lesson id with its free flag; GetLocalCPTask copies free onto the Lesson whose oid
 * equals lid.
 */
package com.teldaza.hellohsk.pojo;

public class LessonAttribute {
	private String lid;
	private int free;

	public LessonAttribute(String lid, int free) {
		this.lid = lid;
		this.free = free;
	}

	public String getLid() {
		return lid;
	}

	public int getFree() {
		return free;
	}
}
