/*
 * Drives LessonsActivity under Robolectric against a local AppServer that setUp starts fresh for
 * each test. The tests cover the course list, VIP marks, download state, clearing a lesson,
 * download and unzip, the VIP purchase gate and progress sync. Each test first arranges its state:
 * database rows through the helpers or raw SQL, lesson folders on external storage, and data held
 * by the server. It does this before launch because the activity reads that state when it is
 * created. It then polls with TestEnv.waitFor, which idles the main looper, until the activity's
 * background work has reached the views or the database.
 */
package com.teldaza.hellohsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teldaza.hellohsk.activity.LessonDetailActivity;
import com.teldaza.hellohsk.activity.LessonsActivity;
import com.teldaza.hellohsk.activity.membership.BuyVipActivity;
import com.teldaza.hellohsk.db.CompleteProgressDBHelper;
import com.teldaza.hellohsk.db.DBOpenHelper;
import com.teldaza.hellohsk.db.LessonDBHelper;
import com.teldaza.hellohsk.db.PaymentDBHelper;
import com.teldaza.hellohsk.db.TopicDBHelper;
import com.teldaza.hellohsk.pojo.CompleteProgress;
import com.teldaza.hellohsk.pojo.Course;
import com.teldaza.hellohsk.pojo.LessonAttribute;
import com.teldaza.hellohsk.pojo.PracticeRecord;
import com.teldaza.hellohsk.pojo.Topic;
import com.teldaza.hellohsk.pojo.UserStudyRecord;
import com.teldaza.hellohsk.utils.Constants;
import com.teldaza.hellohsk.utils.UserInfoUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

/** The lesson list: loading, VIP marks, progress, clearing, download and open, the VIP gate, progress sync. */
@RunWith(RobolectricTestRunner.class)
public class LessonsActivityTest {
	/**
	 * The same application object is handed to TestEnv and to every database helper, so all of
	 * them see one set of preferences and one database.
	 */
	private Application app = RuntimeEnvironment.getApplication();
	/**
	 * Reassigned when a test restarts the server, so tearDown always stops whichever instance is
	 * currently live.
	 */
	private AppServer server;
	private ActivityController<LessonsActivity> controller;
	private LessonsActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Must run before any activity is built. It signs in uid u1, closes and nulls the
		// DBOpenHelper singleton, clears the static practice records, and points
		// Constants.SERVER_URL at the new server's port.
		server = TestEnv.start(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Copies the caller's extras into the intent and adds OrgId "1" and name "HSK 4". setup() then
	 * runs create, start and resume. The list only fills after looper work, so launch waits until
	 * it holds at least one course.
	 */
	private void launch(Intent extras) throws Exception {
		controller = Robolectric.buildActivity(LessonsActivity.class, extras
				.setClass(app, LessonsActivity.class).putExtra("OrgId", "1").putExtra("name", "HSK 4"));
		activity = controller.setup().get();
		list = (ListView) activity.findViewById(R.id.lessons_lv);
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() > 0;
			}
		});
	}

	/**
	 * Asks the adapter for a new row with a null convertView, then takes the lesson-th child of
	 * its lesson_container. The view returned is detached, not the on-screen row, which is why
	 * tappingALessonDownloadsUnzipsAndOpensIt reads list.getChildAt after idling.
	 */
	private View cell(int course, int lesson) {
		View row = list.getAdapter().getView(course, null, list);
		return ((ViewGroup) row.findViewById(R.id.lesson_container)).getChildAt(lesson);
	}

	private int visibility(int course, int lesson, int id) {
		return cell(course, lesson).findViewById(id).getVisibility();
	}

	/**
	 * Lesson folders live under external storage at hsChinese/hsk4/1/<course>/<lesson>, where 1 is
	 * the OrgId that launch passes.
	 */
	private File folder(String course, String lesson) {
		return new File(Environment.getExternalStorageDirectory(), "hsChinese/hsk4/1/" + course + "/" + lesson);
	}

	/**
	 * Makes a lesson count as downloaded by creating its folder and an empty practice.xml. These
	 * tests treat that as status 1.
	 */
	private File onDisk(String course, String lesson) throws Exception {
		File dir = folder(course, lesson);
		dir.mkdirs();
		new File(dir, "practice.xml").createNewFile();
		return dir;
	}

	/**
	 * Polls with peekNextStartedActivity so that waiting does not consume the intent.
	 * getNextStartedActivity then removes it from the queue.
	 */
	private Intent waitForStart() throws Exception {
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Checks isShowing as well as non-null, because the latest dialog may be an earlier one that
	 * has already been dismissed.
	 */
	private AlertDialog waitForDialog() throws Exception {
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void listShowsCoursesVipMarksAndProgress() throws Exception {
		// Only 1201 is on disk. So lesson (1,0) shows its progress label and hides the download
		// icon, while (0,0) shows the download icon. After loading, five lesson attributes for org
		// 1 are cached in the database, and the home button finishes the activity.
		onDisk("12", "1201");
		launch(new Intent());
		assertEquals("HSK 4", activity.getSupportActionBar().getTitle());
		assertEquals(2, list.getCount());
		assertEquals("Writing", ((Course) list.getItemAtPosition(1)).getName());
		assertEquals(View.VISIBLE, visibility(1, 1, R.id.lesson_vip));
		assertEquals(View.GONE, visibility(0, 0, R.id.lesson_vip));
		assertEquals(View.VISIBLE, visibility(1, 0, R.id.lesson_progress_prec));
		assertEquals(View.GONE, visibility(1, 0, R.id.lesson_progress_download));
		assertEquals(View.VISIBLE, visibility(0, 0, R.id.lesson_progress_download));
		assertEquals(5, new LessonDBHelper(app).queryLessonAttributeByOrgId("1").size());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void attributesComeFromTheDatabaseBeforeTheServer() throws Exception {
		// Saving 1101 as 0 before launch makes (0,0) show the VIP mark, which it does not do with
		// server data alone. So the cached rows take precedence. Lesson (0,1), which is absent
		// from the saved list, is marked VIP as well.
		new LessonDBHelper(app).saveLessonsAttribute(Arrays.asList(new LessonAttribute("1101", 0)), "1");
		launch(new Intent());
		assertEquals(View.VISIBLE, visibility(0, 0, R.id.lesson_vip));
		assertEquals(View.VISIBLE, visibility(0, 1, R.id.lesson_vip));
	}

	@Test
	public void withoutAttributesTheLoadingViewStaysAndATapRetries() throws Exception {
		// With the server stopped before creation, the attribute request fails. The network toast
		// appears and the loading view stays up.
		server.stop();
		controller = Robolectric.buildActivity(LessonsActivity.class, new Intent(app, LessonsActivity.class)
				.putExtra("OrgId", "1").putExtra("name", "HSK 4"));
		activity = controller.setup().get();
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(app.getString(R.string.error_network_unavailable), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lin_loading).getVisibility());
		// The restarted server binds a new port, and TestEnv.start writes that port into
		// Constants.SERVER_URL, so the retry that the click on R.id.main triggers reaches it.
		server = TestEnv.start(app);
		activity.findViewById(R.id.main).performClick();
		// The list view is looked up only now, because launch was bypassed and the field still
		// holds the previous value.
		list = (ListView) activity.findViewById(R.id.lessons_lv);
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 2;
			}
		});
	}

	@Test
	public void clearingADownloadedLesson() throws Exception {
		// The folder and a saved topic for 1101 make (0,0) a downloaded lesson with data to clear.
		File dir = onDisk("11", "1101");
		new TopicDBHelper(app).saveTopics("1101", Arrays.asList(new Topic("t", "1", "q", "a", "a.wav")));
		launch(new Intent());
		// Long-pressing (0,1), which has no folder, must not open a confirmation dialog.
		cell(0, 1).performLongClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		View cell = cell(0, 0);
		cell.performLongClick();
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The Course model is polled rather than a view, because the clearing finishes in the
		// background and sets the lesson's status back to 0.
		final Course course = (Course) list.getItemAtPosition(0);
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return course.getLessons().get(0).getStatus() == 0;
			}
		});
		assertEquals(View.VISIBLE, cell.findViewById(R.id.lesson_progress_download).getVisibility());
		// Clearing removes both the folder and the lesson's topic rows.
		assertFalse(dir.exists());
		assertEquals(0, new TopicDBHelper(app).getTopicCount("1101"));
	}

	@Test
	public void continueOpensTheRecordedLessonWhenOnDisk() throws Exception {
		onDisk("12", "1202");
		// CONTINUE_FLAG 1 with a study record for course 12, lesson 1202 makes the activity open
		// that lesson on its own. This works because onDisk has created its folder.
		launch(new Intent().putExtra("CONTINUE_FLAG", 1).putExtra("course_record",
				new UserStudyRecord("12", "1202")));
		assertEquals("1202", waitForStart().getStringExtra("LESSON_FOLDER_NAME"));
	}

	@Test
	public void tappingALessonDownloadsUnzipsAndOpensIt() throws Exception {
		// Lesson (0,1) is lesson 1102, which is not on disk. Tapping it makes the activity fetch
		// the zip, unpack it into the lesson folder, add .nomedia, delete data.zip and start
		// LessonDetailActivity. The data path passed to that activity ends with a slash.
		launch(new Intent());
		cell(0, 1).performClick();
		Intent opened = waitForStart();
		assertEquals(LessonDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("购物\nShopping", opened.getStringExtra("LESSON_ITEM_TITLE"));
		File dir = folder("11", "1102");
		assertEquals(dir.getPath() + "/", opened.getStringExtra("LESSON_DETAIL_DATA_PATH"));
		assertTrue(new File(dir, "practice.xml").exists() && new File(dir, "a.wav").exists());
		assertTrue(new File(dir, ".nomedia").exists());
		assertFalse(new File(dir, "data.zip").exists());
		assertEquals(1, ((Course) list.getItemAtPosition(0)).getLessons().get(1).getStatus());
		// Idling lets the real list redraw. The displayed row 0 then shows progress for 1102 but
		// still shows the download icon for 1101.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup shown = (ViewGroup) list.getChildAt(0).findViewById(R.id.lesson_container);
		assertEquals(View.VISIBLE, shown.getChildAt(1).findViewById(R.id.lesson_progress_prec).getVisibility());
		assertEquals(View.GONE, shown.getChildAt(1).findViewById(R.id.lesson_progress_download).getVisibility());
		assertEquals(View.VISIBLE, shown.getChildAt(0).findViewById(R.id.lesson_progress_download).getVisibility());
		assertEquals(View.GONE, shown.getChildAt(0).findViewById(R.id.lesson_progress_prec).getVisibility());
		// With the server stopped, a second tap still opens 1102 at once, because the folder now
		// exists and no network call is made first.
		server.stop();
		cell(0, 1).performClick();
		assertEquals("1102", shadowOf(activity).getNextStartedActivity().getStringExtra("LESSON_FOLDER_NAME"));
	}

	/**
	 * Compares the latest toast text with the string resource, so a toast left over from an
	 * earlier step does not satisfy the wait.
	 */
	private void waitForToast(final int res) throws Exception {
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(res).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void downloadErrorsLeaveNoFolder() throws Exception {
		launch(new Intent());
		// Lesson (0,2), 1103, cannot be fetched from the regular server. The failed toast shows
		// and no folder is left behind.
		cell(0, 2).performClick();
		waitForToast(R.string.error_download_failed);
		assertFalse(folder("11", "1103").exists());
		// Port 0 lets the system pick a free port, which is read back through getAddress() after
		// binding.
		final HttpServer junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		junk.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// Any path not ending in .zip gets back a URL to this server's /data.zip. The zip
				// path gets the body "broken". So the download succeeds and only the unpacking
				// fails.
				byte[] body = (ex.getRequestURI().getPath().endsWith(".zip") ? "broken"
						: "http://127.0.0.1:" + junk.getAddress().getPort() + "/data.zip").getBytes();
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		junk.start();
		// Overriding the static URL affects only this test, because TestEnv.start resets it in the
		// next setUp.
		Constants.SERVER_URL = "http://127.0.0.1:" + junk.getAddress().getPort() + "/";
		cell(0, 0).performClick();
		waitForToast(R.string.error_decompress_failed);
		junk.stop(0);
		assertFalse(folder("11", "1101").exists());
	}

	/**
	 * Adds a pending order o1 for the signed-in email and uid u1. The VALUES are positional, so
	 * they depend on the payment table's column order.
	 */
	private void pendingOrder() {
		DBOpenHelper.get(app).execSQL("INSERT INTO payment VALUES ('o1', ?, 'u1')", new Object[] { TestEnv.EMAIL });
	}

	@Test
	public void vipLessonWithoutOrderOffersVip() throws Exception {
		launch(new Intent());
		// Lesson (1,1) is a VIP lesson. With no order on record, tapping it shows the VIP prompt,
		// and its positive button starts BuyVipActivity with flag 1.
		cell(1, 1).performClick();
		AlertDialog dialog = waitForDialog();
		assertEquals(app.getString(R.string.lesson_vip_promt), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent offer = waitForStart();
		assertEquals(BuyVipActivity.class.getName(), offer.getComponent().getClassName());
		assertEquals(1, offer.getIntExtra("flag", 0));
		Activity vip = Robolectric.buildActivity(BuyVipActivity.class, offer).setup().get();
		// Built from the same intent, BuyVipActivity reports RESULT_CANCELED when nothing has set
		// a result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(vip).getResultCode());
	}

	@Test
	public void vipLessonWithUnconfirmedOrderOffersRetry() throws Exception {
		pendingOrder();
		launch(new Intent());
		cell(1, 1).performClick();
		final AlertDialog dialog = waitForDialog();
		// The server has not marked o1 paid, so the gate shows the connection-error message
		// instead of the VIP prompt.
		assertEquals(app.getString(R.string.error_conn_server_f), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for a different dialog instance, so that waitForDialog below cannot return the
		// first dialog.
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != dialog;
			}
		});
		assertEquals(app.getString(R.string.error_conn_server_f), message(waitForDialog()));
		// A retry that still cannot confirm the order keeps the payment row.
		assertEquals(1, new PaymentDBHelper(app).getPaymentMsg("u1").size());
	}

	@Test
	public void vipLessonWithPaidOrderOpensAndDropsVipMarks() throws Exception {
		pendingOrder();
		// Marks o1 as a paid "vip" order ending one hour ahead (3,600,000 ms). The tap then opens
		// 1202, saves VIP status, deletes the payment row and writes one TCAgent log entry.
		server.markPaid("o1", "vip", String.valueOf(System.currentTimeMillis() + 3600000), "30");
		launch(new Intent());
		cell(1, 1).performClick();
		assertEquals("1202", waitForStart().getStringExtra("LESSON_FOLDER_NAME"));
		assertTrue(UserInfoUtil.getInstance(app).getVipStatusResult());
		assertTrue(new PaymentDBHelper(app).getPaymentMsg("u1").isEmpty());
		assertEquals(1, ShadowLog.getLogsForTag("TCAgent").size());
		// Pausing and resuming the activity redraws the list, and the lesson's VIP mark is then
		// gone.
		controller.pause().resume();
		assertEquals(View.GONE, visibility(1, 1, R.id.lesson_vip));
	}

	@Test
	public void vipNeedsVipRoleAndAnEndTimeAhead() {
		UserInfoUtil user = UserInfoUtil.getInstance(app);
		long now = System.currentTimeMillis();
		user.setVip("vip", now - 1000, "0");
		assertFalse(user.getVipStatusResult());
		user.setVip("member", now + 3600000, "0");
		assertFalse(user.getVipStatusResult());
		user.setVip("SVIP", now + 3600000, "0");
		assertTrue(user.getVipStatusResult());
	}

	/**
	 * Inserts a complete_progress row for org 1 and uid u1, with the same value in all five score
	 * columns followed by a status. In these tests, status 1 marks a record not yet uploaded and 0
	 * a record that is synced.
	 */
	private void localRecord(String course, String lesson, int value, int status) {
		DBOpenHelper.get(app).execSQL("INSERT INTO complete_progress VALUES ('1', ?, ?, 'u1', ?, ?, ?, ?, ?, ?)",
				new Object[] { course, lesson, value, value, value, value, value, status });
	}

	private List<CompleteProgress> localRecords() {
		// With null course and lesson, the query returns every row of u1 in org 1.
		CompleteProgress query = new CompleteProgress("1", null, null);
		query.uid = "u1";
		return new CompleteProgressDBHelper(app).queryListTotal(query);
	}

	@Test
	public void progressSyncBringsServerTotalsAndUploadsLocalRecords() throws Exception {
		// The server holds 40 in every part for 1101, and the local database holds a pending 80
		// for 1201. After sync, (0,0) shows "40%" and the queued practice record is uploaded. The
		// server's list grows to two entries, the second with Total 80, and every local row ends
		// with status 0.
		Map<String, Object> stored = new HashMap<String, Object>();
		stored.put("OrganizationID", "1");
		stored.put("CourseID", "11");
		stored.put("LessonID", "1101");
		for (String part : new String[] { "Intro", "Words", "Phrase", "Practice", "Total" }) {
			stored.put(part, 40);
		}
		server.progress(TestEnv.EMAIL).add(stored);
		localRecord("12", "1201", 80, 1);
		onDisk("11", "1101");
		Constants.PRACTICE_RECORDS.add(new PracticeRecord("1", "11"));
		launch(new Intent());
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "40%".equals(((TextView) cell(0, 0).findViewById(R.id.lesson_progress_prec)).getText().toString());
			}
		});
		assertEquals(1, server.practiceRecords().size());
		assertEquals(2, server.progress(TestEnv.EMAIL).size());
		assertEquals(80, server.progress(TestEnv.EMAIL).get(1).get("Total"));
		for (CompleteProgress p : localRecords()) {
			assertEquals(0, p.status);
		}
	}

	@Test
	public void refusedProgressSyncLeavesLocalRecords() throws Exception {
		// A different email makes the server refuse the sync. The local row keeps status 1, and
		// the list shows the local total of 80.
		app.getSharedPreferences(UserInfoUtil.PREFS, 0).edit().putString("email", "stranger@example.com").commit();
		localRecord("11", "1101", 80, 1);
		onDisk("11", "1101");
		launch(new Intent());
		TestEnv.waitFor(new Callable<Boolean>() {
			// Polls the sync task's log tag, because a refused sync leaves no other change to wait
			// on.
			public Boolean call() {
				return !ShadowLog.getLogsForTag("synchCPTask").isEmpty();
			}
		});
		assertEquals(1, localRecords().get(0).status);
		assertEquals(View.VISIBLE, visibility(0, 0, R.id.lesson_progress_prec));
		assertEquals(80, ((Course) list.getItemAtPosition(0)).getLessons().get(0).getTotal());
	}

	@Test
	public void mergeReplacesTheUsersLocalRecordsWithStatusZero() {
		// The merge replaces 1101 with the server's total of 60 and status 0. 1102 is not in the
		// map, so it keeps status 1, and u1 still has exactly two rows.
		localRecord("11", "1101", 10, 1);
		localRecord("11", "1102", 20, 1);
		CompleteProgress fromServer = new CompleteProgress("1", "11", "1101");
		fromServer.total = 60;
		new CompleteProgressDBHelper(app).merge(Collections.singletonMap("1101", fromServer), "u1");
		CompleteProgress query = new CompleteProgress("1", "11", null);
		query.uid = "u1";
		query.status = 1;
		List<CompleteProgress> pending = new CompleteProgressDBHelper(app).queryList(query);
		assertEquals(1, pending.size());
		assertEquals("1102", pending.get(0).lessonId);
		List<CompleteProgress> all = localRecords();
		assertEquals(2, all.size());
		// The row order from localRecords is not assumed, so the 1101 row is picked out by its
		// lesson id.
		assertEquals(60, all.get(0).lessonId.equals("1101") ? all.get(0).total : all.get(1).total);
	}
}
