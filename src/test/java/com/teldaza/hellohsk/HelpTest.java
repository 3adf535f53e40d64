/*
 * Drives the help popup of LessonDetailActivity under Robolectric against a local AppServer.
 * Before each test the server is started and the activity is opened through TestEnv with "12" and
 * "1201". Each test then opens help on one pager page through help. Network results arrive on
 * background threads, so checks poll with until or TestEnv.waitFor instead of asserting at once.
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
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.teldaza.hellohsk.activity.LessonDetailActivity;
import com.teldaza.hellohsk.activity.membership.BuyVipActivity;
import com.teldaza.hellohsk.pojo.ReplyContent;
import com.teldaza.hellohsk.utils.UserInfoUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

/** Help popup on lesson 1201 against the server stand-in: asking, the VIP rule, the failure path. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Application app = RuntimeEnvironment.getApplication();
	AppServer server;
	LessonDetailActivity a;
	PopupWindow w;
	EditText q;
	Button send;
	ListView list;

	@Before
	public void open() throws Exception {
		server = TestEnv.start(app);
		a = TestEnv.open(tmp.getRoot(), "12", "1201");
	}

	@After
	public void stop() {
		// Runs after every test; emptyQuestionIsIgnoredAndFailureShowsError has already stopped
		// the server, so this is its second stop.
		server.stop();
	}

	/**
	 * Selects the page, clicks the help action and takes the application's latest popup. w is null
	 * when no popup appears, and the view fields then keep any earlier values.
	 */
	void help(int page) {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(page);
		a.findViewById(R.id.action_help).performClick();
		w = shadowOf(app).getLatestPopupWindow();
		if (w != null) {
			q = (EditText) w.getContentView().findViewById(R.id.question);
			send = (Button) w.getContentView().findViewById(R.id.send);
			list = (ListView) w.getContentView().findViewById(R.id.faq_list);
		}
	}

	void until(final int items) throws Exception {
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polled until the list holds exactly that many messages; TestEnv.waitFor decides
				// how long to keep trying.
				return list.getCount() == items;
			}
		});
	}

	@Test
	public void questionGoesToServerAndThreadShows() throws Exception {
		// Posts a first question from uid u1 on topic 1201-4 straight to the server, so the thread
		// opened on page 3 already has one message.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "app/api/reply/ask").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write("uid=u1&topicId=1201-4&content=hi".getBytes());
		// Reading the response makes the request complete before the UI opens help.
		c.getInputStream().close();
		help(3);
		until(1);
		q.setText("为什么?");
		send.performClick();
		// Sending disables the button while the question is in flight.
		assertFalse(send.isEnabled());
		until(2);
		assertEquals("为什么?", ((ReplyContent) list.getItemAtPosition(1)).getContent());
		// After a successful send the input is cleared and the button is enabled again.
		assertEquals("", q.getText().toString());
		assertTrue(send.isEnabled());
	}

	@Test
	public void helpOnOtherTypesNeedsVip() throws Exception {
		// Without VIP, help on page 0 opens no popup and shows the teaching dialog instead.
		help(0);
		assertNull(w);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.teach_str), shadowOf(d).getMessage().toString());
		// Confirming the dialog starts BuyVipActivity for a result; idling the main looper lets
		// that start run.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(BuyVipActivity.class.getName(), i.getComponent().getClassName());
		// Stores a VIP role ending an hour (3600000 ms) ahead, which getVipStatusResult accepts,
		// before RESULT_OK is delivered to the activity.
		UserInfoUtil.getInstance(app).setVip("vip", System.currentTimeMillis() + 3600000, "0");
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
		help(0);
		assertTrue(w.isShowing());
	}

	@Test
	public void emptyQuestionIsIgnoredAndFailureShowsError() throws Exception {
		server.stop();
		help(3);
		// An empty question sends nothing, so the button stays enabled.
		send.performClick();
		assertTrue(send.isEnabled());
		q.setText("为什么?");
		send.performClick();
		assertFalse(send.isEnabled());
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() == 2;
			}
		});
		// Once the failure is reported, the button is enabled again and the latest toast is the
		// network-unavailable text.
		assertTrue(send.isEnabled());
		assertEquals(app.getString(R.string.error_network_unavailable), ShadowToast.getTextOfLatestToast());
	}
}
