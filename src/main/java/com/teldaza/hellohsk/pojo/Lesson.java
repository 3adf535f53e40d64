/*
 * A catalog lesson whose three mutable fields are filled from different places after construction.
 */
package com.teldaza.hellohsk.pojo;

public class Lesson {
	private String oid;
	private String name;
	private String englishName;
	/**
	 * Copied from the LessonAttribute whose lid equals this oid, in GetLocalCPTask.
	 */
	private int free;
	/**
	 * Set to 1 by XmlDataReader when the lesson's folder holds practice.xml, and otherwise left at
	 * 0.
	 */
	private int status;
	/**
	 * Taken from the first stored CompleteProgress whose lessonId matches, in GetLocalCPTask.
	 */
	private int total;

	public Lesson(String oid, String name, String englishName) {
		this.oid = oid;
		this.name = name;
		this.englishName = englishName;
	}

	public String getOid() {
		return oid;
	}

	public String getName() {
		return name;
	}

	public String getEnglishName() {
		return englishName;
	}

	public int getFree() {
		return free;
	}

	public void setFree(int free) {
		this.free = free;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
