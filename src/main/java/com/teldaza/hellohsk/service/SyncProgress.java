package com.teldaza.hellohsk.service;

import com.teldaza.hellohsk.pojo.CompleteProgress;
import com.teldaza.hellohsk.pojo.Course;

import java.util.List;

/** Shows lesson progress once it is read locally or synchronised with the server. */
public interface SyncProgress {
	void showCP(List<CompleteProgress> cpList, boolean isLocal, String courseId, List<Course> courses,
			int fromType);
}
