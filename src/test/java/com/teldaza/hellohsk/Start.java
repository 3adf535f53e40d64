/*
 * Builds LessonsActivity with OrgId 1 and name HSK 4 against a local AppServer. It waits until the
 * list has courses and the sync task has logged, then prints each lesson's name, VIP or free
 * status and download state. Finally it draws the window into a bitmap and writes it as a PNG.
 */
package com.teldaza.hellohsk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.teldaza.hellohsk.activity.LessonsActivity;
import com.teldaza.hellohsk.pojo.Course;
import com.teldaza.hellohsk.pojo.Lesson;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import appserver.AppServer;

/** The start: LessonsActivity as Android starts it, against the server stand-in; waits for the progress sync, prints the list, saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * NATIVE graphics mode on the class lets drawing produce real pixels for the screenshot.
	 */
	@Test
	public void start() throws Exception {
		AppServer server = TestEnv.start(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonsActivity.class)
				.putExtra("OrgId", "1").putExtra("name", "HSK 4");
		LessonsActivity activity = Robolectric.buildActivity(LessonsActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lessons_lv);
		// Waits for both conditions, so the printed totals reflect the progress sync and not only
		// the first load.
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() > 0 && !ShadowLog.getLogsForTag("synchCpTask").isEmpty();
			}
		});
		for (int i = 0; i < list.getCount(); i++) {
			Course course = (Course) list.getItemAtPosition(i);
			System.out.println(course.getName());
			for (Lesson l : course.getLessons()) {
				// A free value of 0 prints as VIP. Only status 1 prints a total, for example
				// "downloaded, 40%".
				System.out.println("  " + l.getName() + " " + l.getEnglishName() + " | "
						+ (l.getFree() == 0 ? "VIP" : "free") + " | "
						+ (l.getStatus() == 1 ? "downloaded, " + l.getTotal() + "%" : "not downloaded"));
			}
		}
		// The decor view has been measured and laid out by setup(), so its width and height size
		// the bitmap.
		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, and the target folder must already exist
		// for the stream to open.
		FileOutputStream out = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
		// The server is stopped only at the end, because this class has no tearDown.
		server.stop();
	}
}
