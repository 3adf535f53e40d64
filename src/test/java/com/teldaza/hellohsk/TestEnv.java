package com.teldaza.hellohsk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.teldaza.hellohsk.activity.LessonDetailActivity;
import com.teldaza.hellohsk.db.DBOpenHelper;
import com.teldaza.hellohsk.utils.Constants;
import com.teldaza.hellohsk.utils.UserInfoUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import appserver.AppServer;

/** Test helper: a signed-in user, fresh static state, the server stand-in, and waiting. */
public class TestEnv {
	public static final String EMAIL = "learner@example.com";

	/** Signs the user in, clears the app's static state and starts the server stand-in on 127.0.0.1. */
	public static AppServer start(Context context) throws Exception {
		context.getSharedPreferences(UserInfoUtil.PREFS, Context.MODE_PRIVATE).edit()
				.putString("email", EMAIL).putString("uid", "u1").commit();
		DBOpenHelper db = ReflectionHelpers.getStaticField(DBOpenHelper.class, "instance");
		if (db != null) {
			db.close();
		}
		ReflectionHelpers.setStaticField(DBOpenHelper.class, "instance", null);
		Constants.PRACTICE_RECORDS.clear();
		Constants.CUR_SLIDE_MENU_ID = 0;
		AppServer server = new AppServer(new File("stubs/server/data"), 0);
		server.start();
		Constants.SERVER_URL = server.url();
		return server;
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Copies lesson folder files/1/COURSE/LESSON into dir (keeping files already there), opens it as LessonsActivity does. */
	public static LessonDetailActivity open(File dir, String course, String lesson) throws Exception {
		for (File f : new File("stubs/server/data/files/1/" + course + "/" + lesson).listFiles()) {
			File to = new File(dir, f.getName());
			if (!to.exists()) {
				Files.copy(f.toPath(), to.toPath());
			}
		}
		Intent in = new Intent(RuntimeEnvironment.getApplication(), LessonDetailActivity.class)
				.putExtra("LESSON_DETAIL_DATA_PATH", dir + "/").putExtra("LESSON_ITEM_TITLE", lesson)
				.putExtra("LESSON_FOLDER_NAME", lesson).putExtra("orgId", "1").putExtra("courseId", course);
		return Robolectric.buildActivity(LessonDetailActivity.class, in).setup().get();
	}
}
