/*
 * Loads a user's stored completion totals for an org, or for one of its courses, and writes them
 * onto the in-memory Lesson objects together with each lesson's free flag from attrs. This work
 * runs in doInBackground. onPostExecute then passes the list, the course id and the same, now
 * updated, courses to the context, which must implement SyncProgress.
 */
package com.teldaza.hellohsk.task;

import android.content.Context;
import android.os.AsyncTask;

import com.teldaza.hellohsk.db.CompleteProgressDBHelper;
import com.teldaza.hellohsk.pojo.CompleteProgress;
import com.teldaza.hellohsk.pojo.Course;
import com.teldaza.hellohsk.pojo.Lesson;
import com.teldaza.hellohsk.pojo.LessonAttribute;
import com.teldaza.hellohsk.service.SyncProgress;
import com.teldaza.hellohsk.utils.Utils;

import java.util.List;

/** Puts the user's local progress of the org (and course, when set) on the lessons, then shows it. */
public class GetLocalCPTask extends AsyncTask<CompleteProgress, Void, List<CompleteProgress>> {
	private Context mContext;
	private int flag;
	private List<Course> courses;
	private List<LessonAttribute> attrs;
	private String courseId;

	public GetLocalCPTask(Context context, int flag, List<Course> courses, List<LessonAttribute> attrs) {
		// The context is kept as given rather than as the application context, because
		// onPostExecute casts it to SyncProgress; a context that doesn't implement it throws
		// ClassCastException there.
		mContext = context;
		this.flag = flag;
		this.courses = courses;
		this.attrs = attrs;
	}

	@Override
	protected List<CompleteProgress> doInBackground(CompleteProgress... params) {
		CompleteProgress param = params[0];
		// Saved in a field so that onPostExecute can report which course was loaded; null means
		// every course of the org.
		courseId = param.courseId;
		// Filled in here, so callers set only org, course and lesson. The uid is an empty string
		// when none is stored.
		param.uid = Utils.getUid(mContext);
		List<CompleteProgress> cpList = new CompleteProgressDBHelper(mContext).queryListTotal(param);
		for (Course course : courses) {
			// Courses without lessons are skipped, and so are other courses when one course is
			// chosen; for example, courseId "12" updates only the course whose oid is "12".
			if (course.getLessons() == null || (courseId != null && !courseId.equals(course.getOid()))) {
				continue;
			}
			for (Lesson lesson : course.getLessons()) {
				// The first matching progress entry wins, and a lesson with no stored progress
				// keeps its previous total.
				for (CompleteProgress cp : cpList) {
					if (lesson.getOid().equals(cp.lessonId)) {
						lesson.setTotal(cp.total);
						break;
					}
				}
				// A null attrs leaves every free flag unchanged.
				if (attrs != null) {
					for (LessonAttribute la : attrs) {
						if (lesson.getOid().equals(la.getLid())) {
							lesson.setFree(la.getFree());
							break;
						}
					}
				}
			}
		}
		return cpList;
	}

	@Override
	protected void onPostExecute(List<CompleteProgress> cpList) {
		((SyncProgress) mContext).showCP(cpList, true, courseId, courses, flag);
	}
}
