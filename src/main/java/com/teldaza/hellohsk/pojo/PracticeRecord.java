/*
 * One queued practice record keyed by org and course. SynchPracticeRecordTask selects records by
 * these fields and removes the sent objects.
 */
package com.teldaza.hellohsk.pojo;

public class PracticeRecord {
	public String orgId, courseId;

	public PracticeRecord(String orgId, String courseId) {
		this.orgId = orgId;
		this.courseId = courseId;
	}
}
