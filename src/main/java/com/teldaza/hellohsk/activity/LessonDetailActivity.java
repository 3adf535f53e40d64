/*
 * Hosts one practice page in detail_container, filling lesson ids and the audio data folder from
 * the launching intent before the first page is added. Audio runs through at most one MediaPlayer
 * at a time. Delayed plays are posted to a main-looper Handler, and cancelChangePageTimer drops
 * all of them at once. A finished clip is announced by the local broadcast ACTION_PLAY_COMPLETE.
 * The listening menu item flips the global Constants.CUR_SLIDE_MENU_ID and rebuilds the page from
 * nothing, after stopping pending plays and the player and clearing the audio list.
 */
package com.teldaza.hellohsk.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.teldaza.hellohsk.R;
import com.teldaza.hellohsk.activity.frame.BaseActionbarActivity;
import com.teldaza.hellohsk.fragment.PracticeFragment;
import com.teldaza.hellohsk.utils.Constants;
import com.teldaza.hellohsk.utils.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/** A lesson's practice: hosts PracticeFragment and plays the topics' audio. */
public class LessonDetailActivity extends BaseActionbarActivity {
	/**
	 * curGroupId starts at 1, so onCreate shows group 1. showGroup overwrites it, and the
	 * listening toggle re-shows whatever group it holds.
	 */
	public int countOfTopics, playedTimes, curIndex, curGroupId = 1, needTimes = 2;
	public String lessonId, orgId, courseId;
	/**
	 * clearAudioFile empties this list and sets curIndex back to 0 in one step, so after a reset
	 * the index never points past an empty list.
	 */
	public List<String> audioFiles = new ArrayList<String>();
	public boolean isTheLastItem, isTipDialogShowedUp;
	private String dataFolder;
	private MediaPlayer player;
	/**
	 * True only while pausePlayer has paused a playing clip. releasePlayer sets it back to false,
	 * so startPlayer cannot resume a released or replaced player.
	 */
	private boolean paused;
	/**
	 * Bound to the main looper, so delayed plays run on the UI thread. Every pending play can be
	 * dropped with one removeCallbacksAndMessages(null).
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Pages are always rebuilt from the intent, never restored (PracticeFragment needs the fields below first).
		super.onCreate(null);
		Intent in = getIntent();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(in.getStringExtra("LESSON_ITEM_TITLE"));
		lessonId = in.getStringExtra("LESSON_FOLDER_NAME");
		orgId = in.getStringExtra("orgId");
		courseId = in.getStringExtra("courseId");
		dataFolder = in.getStringExtra("LESSON_DETAIL_DATA_PATH");
		setContentView(R.layout.activity_lesson_detail);
		// first is true here because the container is still empty, so the page is added rather
		// than replaced.
		showGroup(curGroupId, true);
	}

	/**
	 * Builds a new PracticeFragment on every call. With first the page is added, otherwise it
	 * replaces the one in the container. commit is asynchronous, so the page appears only once the
	 * transaction runs.
	 */
	public void showGroup(int groupId, boolean first) {
		curGroupId = groupId;
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		Fragment f = new PracticeFragment();
		(first ? t.add(R.id.detail_container, f) : t.replace(R.id.detail_container, f)).commit();
	}

	/**
	 * Does nothing for a null root. The click listener is set again on each call, so the button
	 * keeps a single handler that broadcasts ACTION_HIDE_HINT_ICON and then hides the bar.
	 */
	public void showCheckResultBar(View root) {
		if (root == null) {
			return;
		}
		final View bar = root.findViewById(R.id.check_result_bar);
		bar.setVisibility(View.VISIBLE);
		root.findViewById(R.id.check_result_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalBroadcastManager.getInstance(LessonDetailActivity.this).sendBroadcast(new Intent("ACTION_HIDE_HINT_ICON"));
				bar.setVisibility(View.GONE);
			}
		});
	}

	public void hideCheckResultBar(View root) {
		if (root != null) {
			root.findViewById(R.id.check_result_bar).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is checkable and starts checked when the global mode is already listening at
		// the time the menu is built.
		menu.add(Menu.NONE, R.id.slide_menu_listening, Menu.NONE, R.string.listening).setCheckable(true)
				.setChecked(Constants.CUR_SLIDE_MENU_ID == R.id.slide_menu_listening);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getItemId() != R.id.slide_menu_listening) {
			return super.onOptionsItemSelected(item);
		}
		// The old page goes first, so its onDestroy still sees the old mode.
		FragmentManager fm = getSupportFragmentManager();
		// Runs a still-pending add from showGroup first, so findFragmentById sees the page
		// currently shown. commitNow then removes it synchronously rather than later.
		fm.executePendingTransactions();
		Fragment f = fm.findFragmentById(R.id.detail_container);
		if (f != null) {
			fm.beginTransaction().remove(f).commitNow();
		}
		// Toggles between the listening id and 0: listening becomes 0, and any other value becomes
		// listening.
		Constants.CUR_SLIDE_MENU_ID = Constants.CUR_SLIDE_MENU_ID == R.id.slide_menu_listening ? 0 : R.id.slide_menu_listening;
		// Stops pending plays, the player and the old audio list before the new page starts, so
		// nothing queued by the old page plays over it.
		cancelChangePageTimer();
		releasePlayer();
		clearAudioFile();
		// first is true because the container was emptied above, so an add is correct here.
		showGroup(curGroupId, true);
		return true;
	}

	/**
	 * A null or empty name is ignored. Any previous player is released before a new one is made.
	 * The path is dataFolder and file joined as they are, with no separator added.
	 */
	public void playAudio(String file) {
		if (TextUtils.isEmpty(file)) {
			return;
		}
		releasePlayer();
		player = new MediaPlayer();
		try {
			player.setDataSource(dataFolder + file);
			// prepare is synchronous. If it or setDataSource throws, the catch logs the error and
			// releases the player, leaving player null.
			player.prepare();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Sent when a clip ends naturally, with TASK_DELAY set to
					// Constants.PAUSE_TIME_MEDIUM.
					LocalBroadcastManager.getInstance(LessonDetailActivity.this).sendBroadcast(
							new Intent("ACTION_PLAY_COMPLETE").putExtra("TASK_DELAY", Constants.PAUSE_TIME_MEDIUM));
				}
			});
			player.start();
		} catch (Exception e) {
			Logger.e("cannot play " + file + ": " + e);
			releasePlayer();
		}
	}

	public void startPlayTask(String file) {
		startPlayTask(file, Constants.PAUSE_TIME_MEDIUM);
	}

	public void startPlayTask(final String file, long delay) {
		// Each call adds another pending play. The file plays after delay milliseconds unless
		// cancelChangePageTimer runs first.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				playAudio(file);
			}
		}, delay);
	}

	/** Drops any delayed play that has not run yet. */
	public void cancelChangePageTimer() {
		// The null token removes every callback and message on this handler, not just one play
		// task.
		handler.removeCallbacksAndMessages(null);
	}

	public void clearAudioFile() {
		audioFiles.clear();
		curIndex = 0;
	}

	public void releasePlayer() {
		if (player != null) {
			player.release();
		}
		player = null;
		paused = false;
	}

	/**
	 * Acts only on a player that is playing. After a clip has completed, isPlaying is false, so
	 * paused stays false and a later startPlayer does nothing.
	 */
	public void pausePlayer() {
		if (player != null && player.isPlaying()) {
			player.pause();
			paused = true;
		}
	}

	public void startPlayer() {
		if (player != null && paused) {
			paused = false;
			player.start();
		}
	}

	@Override
	protected void onDestroy() {
		// Pending plays are cancelled before the release, so no delayed task can create a fresh
		// player after the activity is gone.
		cancelChangePageTimer();
		releasePlayer();
		super.onDestroy();
	}
}
