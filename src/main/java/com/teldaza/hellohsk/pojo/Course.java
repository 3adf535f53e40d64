/*
 * A catalog course with its oid and name. Lessons are attached later through setLessons, so
 * getLessons returns null until then, and GetLocalCPTask skips such courses.
 */
package com.teldaza.hellohsk.pojo;

import java.util.List;

public class Course {
	private String oid;
	private String name;
	private List<Lesson> lessons;

	public Course(String oid, String name) {
		this.oid = oid;
		this.name = name;
	}

	public String getOid() {
		return oid;
	}

	public String getName() {
		return name;
	}

	public List<Lesson> getLessons() {
		return lessons;
	}

	public void setLessons(List<Lesson> lessons) {
		this.lessons = lessons;
	}
}
