/*
 * Opens LessonDetailActivity through TestEnv.open on lesson files copied into a per-test temporary
 * folder. The tests check the topic pager, the options menu, hints, the topic-group popup and
 * listening mode. The media-player shadow adds every data source requested to played and gives
 * each a 100 ms duration, so audio order can be checked as a list of file paths. run() advances
 * main-looper time and looks the pager up again, which is needed after a test rebuilds the
 * activity.
 */
package com.teldaza.hellohsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teldaza.hellohsk.activity.LessonDetailActivity;
import com.teldaza.hellohsk.db.DBOpenHelper;
import com.teldaza.hellohsk.db.TopicDBHelper;
import com.teldaza.hellohsk.fragment.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import appserver.AppServer;

/** Practice pager, topic groups and listening mode through LessonDetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
	/**
	 * Each test gets an empty folder. Files that a test writes there before open, such as
	 * practice.xml, are kept instead of being overwritten by the copied ones.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Application app = RuntimeEnvironment.getApplication();
	AppServer server;
	LessonDetailActivity a;
	ViewPager p;
	List<DataSource> played = new ArrayList<DataSource>();

	@Before
	public void start() throws Exception {
		server = TestEnv.start(app);
		// Called once for every data source a player is given, so played records every request,
		// repeats included.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public MediaInfo get(DataSource d) {
				played.add(d);
				return new MediaInfo(100, 0);
			}
		});
	}

	@After
	public void stop() {
		server.stop();
	}

	void open(String course, String lesson) throws Exception {
		a = TestEnv.open(tmp.getRoot(), course, lesson);
		p = (ViewPager) a.findViewById(R.id.pager);
	}

	void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
		p = (ViewPager) a.findViewById(R.id.pager);
	}

	/**
	 * setCurrentItem comes first, and instantiateItem then returns the fragment the adapter holds
	 * for that position, whose view is read.
	 */
	View page(int i) {
		p.setCurrentItem(i);
		return ((Fragment) p.getAdapter().instantiateItem(p, i)).getView();
	}

	String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	MenuItem item(int id) {
		return shadowOf(a).getOptionsMenu().findItem(id);
	}

	/**
	 * Topics are written to the database after the lesson is parsed, so tests wait for the row
	 * count before they rely on it.
	 */
	void saved(final int n) throws Exception {
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new TopicDBHelper(app).getTopicCount(a.lessonId) == n;
			}
		});
	}

	/**
	 * Builds the paths the players are expected to receive: <tmp>/<name>.wav.
	 */
	List<DataSource> files(String... names) {
		List<DataSource> l = new ArrayList<DataSource>();
		for (String n : names) {
			l.add(DataSource.toDataSource(tmp.getRoot() + "/" + n + ".wav"));
		}
		return l;
	}

	@Test
	public void pagerShowsEachTopicAsPageOfItsType() throws Exception {
		// Lesson 1201 has seven topics. Each one gets the fragment class listed in types, and its
		// number label reads "1 / 7" through "7 / 7".
		open("12", "1201");
		Class<?>[] types = { ChoiceTopicFragment.class, EssayTopicFragment.class, TyxtTopicFragment.class,
				XdwTopicFragment.class, SxtTopicFragment.class, KtyczjTopicFragment.class, ChoiceTopicFragment.class };
		assertEquals(7, p.getAdapter().getCount());
		for (int i = 0; i < 7; i++) {
			View v = page(i);
			assertEquals(types[i], p.getAdapter().instantiateItem(p, i).getClass());
			assertEquals(i + 1 + " / 7", text(v, R.id.topic_number));
		}
		assertEquals("听写", text(page(2), R.id.topic_question));
	}

	@Test
	public void menuItemsFollowTopicsAndCount() throws Exception {
		// This practice.xml replaces the lesson's own, since open keeps existing files. Help is
		// hidden on the first topic and shown on the second, and the group item stays hidden.
		Files.write(new File(tmp.getRoot(), "practice.xml").toPath(),
				"<Array><Topic Type=\"9\"/><Topic Type=\"7\"/></Array>".getBytes());
		open("12", "1201");
		assertFalse(item(R.id.action_help).isVisible());
		assertFalse(item(R.id.action_group).isVisible());
		page(1);
		run(100);
		assertTrue(item(R.id.action_help).isVisible());
		page(0);
		run(100);
		assertFalse(item(R.id.action_help).isVisible());
	}

	@Test
	public void laterOpensReadTopicsFromDatabase() throws Exception {
		// Once three topics are saved, the XML is deleted. An activity rebuilt from the same
		// intent still shows three pages, so it reads the topics from the database.
		open("11", "1101");
		saved(3);
		new File(tmp.getRoot(), "practice.xml").delete();
		a = Robolectric.buildActivity(LessonDetailActivity.class, a.getIntent()).setup().get();
		run(0);
		assertEquals(3, p.getAdapter().getCount());
		assertEquals("听写", text(page(2), R.id.topic_question));
	}

	@Test
	public void checkResultBarShowsOnLastPageUntilChecked() throws Exception {
		open("11", "1101");
		View bar = a.findViewById(R.id.check_result_bar);
		page(2);
		assertEquals(View.VISIBLE, bar.getVisibility());
		page(1);
		assertEquals(View.GONE, bar.getVisibility());
		page(2);
		a.findViewById(R.id.check_result_btn).performClick();
		run(100);
		assertFalse(item(R.id.action_hint).isVisible());
		page(1);
		page(2);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void hintShowsAnswerInPageForType13ElseInDialog() throws Exception {
		// Page 5 shows the correct answer inside the page. Page 0 shows it in a dialog instead,
		// and isTipDialogShowedUp stays true until the positive button is pressed.
		open("12", "1201");
		View v = page(5);
		a.findViewById(R.id.action_hint).performClick();
		assertEquals("Correct answer\t\tA 环境", text(v, R.id.tips_title_correct_answer));
		assertEquals(View.VISIBLE, v.findViewById(R.id.tips_title_correct_answer).getVisibility());
		page(0);
		a.findViewById(R.id.action_hint).performClick();
		run(100);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("B", shadowOf(d).getMessage().toString());
		assertTrue(a.isTipDialogShowedUp);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);
		assertFalse(a.isTipDialogShowedUp);
	}

	@Test
	public void choosingGroupShowsItsTopics() throws Exception {
		// Lesson 1102 has 47 topics, and the pager shows 20 at a time. Picking the second group
		// closes the popup and shows the next 20, starting with their first question.
		open("11", "1102");
		saved(47);
		assertEquals(20, p.getAdapter().getCount());
		a.findViewById(R.id.action_group).performClick();
		PopupWindow w = shadowOf(app).getLatestPopupWindow();
		((ViewGroup) w.getContentView().findViewById(R.id.topic_group_container)).getChildAt(1).performClick();
		run(100);
		assertFalse(w.isShowing());
		assertEquals(20, p.getAdapter().getCount());
		assertEquals("香蕉多少钱？", text(page(0), R.id.topic_question));
	}

	@Test
	public void groupPopupLabelsGroupsAndShowsFinishedShare() throws Exception {
		open("11", "1102");
		saved(47);
		// Topics are numbered from seq 0, so answering seq 0 to 6 and 40 to 46 gives the first
		// group 7 of 20, which is 35%. The second group gets 0%, and the last group gets 7 of 7,
		// which is 100%.
		DBOpenHelper.get(app).execSQL("UPDATE topic SET answer = 'x' WHERE seq < 7 OR seq > 39");
		a.findViewById(R.id.action_group).performClick();
		final ViewGroup g = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.topic_group_container);
		// The first group's selected state is polled, because the popup fills its labels and
		// progress after looper work.
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return g.getChildAt(0).isSelected();
			}
		});
		String s = "";
		for (int i = 0; i < g.getChildCount(); i++) {
			View b = g.getChildAt(i);
			// The label and progress are read from the fields "text" and "progress" of each group
			// view through reflection.
			s += ReflectionHelpers.getField(b, "text") + ":" + ReflectionHelpers.getField(b, "progress") + ":"
					+ b.isSelected() + " ";
		}
		assertEquals("1-20:35:true 21-40:0:false 41-47:100:false ", s);
	}

	void listen() {
		// The listening item is sent straight to onOptionsItemSelected, then the looper is idled.
		a.onOptionsItemSelected(item(R.id.slide_menu_listening));
		run(100);
	}

	@Test
	public void listeningPlaysPageAudioInOrder() throws Exception {
		// Pages 1, 2 and 0 are each shown for 3 s in listening mode. The expected list is every
		// file requested across the three, in order and including repeats.
		open("11", "1101");
		listen();
		page(1);
		run(3000);
		page(2);
		run(3000);
		page(0);
		run(3000);
		assertEquals(files("a", "b", "b", "b", "a", "a"), played);
	}

	@Test
	public void newPageCancelsPendingAudioAndOtherModesPlayNothing() throws Exception {
		// Outside listening mode, 3 s on page 1 requests no audio. In listening mode, leaving page
		// 1 after 500 ms requests no b.wav, and 5 s on page 0 requests a.wav three times.
		open("11", "1101");
		page(1);
		run(3000);
		assertTrue(played.isEmpty());
		listen();
		page(1);
		run(500);
		page(0);
		run(5000);
		assertEquals(files("a", "a", "a"), played);
	}
}
