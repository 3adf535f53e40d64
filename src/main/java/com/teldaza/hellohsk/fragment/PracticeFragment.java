/*
 * Hosts one lesson's practice topics as swipeable pages and adds a per-topic help chat and a
 * topic-group picker around them. onCreate loads topics into the static topics list, from the
 * database or from the lesson's practice.xml, and sizes replyRecords to match. onCreateView wires
 * the pager, the help popup and, past 35 topics, the group popup. Page changes drive audio
 * playback through LessonDetailActivity. Reply tasks report back through the ReplyService
 * callbacks, which fill replyRecords and msgList for the current page.
 */
package com.teldaza.hellohsk.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaza.hellohsk.R;
import com.teldaza.hellohsk.activity.LessonDetailActivity;
import com.teldaza.hellohsk.activity.membership.BuyVipActivity;
import com.teldaza.hellohsk.adapter.ReplyAdapter;
import com.teldaza.hellohsk.bo.TopicGenerator;
import com.teldaza.hellohsk.custom.FlowLayout;
import com.teldaza.hellohsk.custom.RoundProgressBar;
import com.teldaza.hellohsk.pojo.ReplyContent;
import com.teldaza.hellohsk.pojo.ReplyRecord;
import com.teldaza.hellohsk.pojo.Topic;
import com.teldaza.hellohsk.pojo.TopicGroup;
import com.teldaza.hellohsk.service.ReplyService;
import com.teldaza.hellohsk.task.GetGroupProgressTask;
import com.teldaza.hellohsk.task.GetLocalReplyTask;
import com.teldaza.hellohsk.task.SaveTopicsTask;
import com.teldaza.hellohsk.task.SynchReplyTask;
import com.teldaza.hellohsk.utils.Constants;
import com.teldaza.hellohsk.utils.ContentFragmentFactory;
import com.teldaza.hellohsk.utils.UIUtils;
import com.teldaza.hellohsk.utils.UserInfoUtil;
import com.teldaza.hellohsk.utils.Utils;
import com.teldaza.hellohsk.utils.XmlDataReader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

@SuppressLint("UseSparseArrays")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class PracticeFragment extends Fragment implements ReplyService {

	/**
	 * Pages are indexed by position in topics; the same index selects entries of replyRecords.
	 */
	private ViewPager practiceViewPager;
	private ContainerPageAdapter mPageAdapter;
	/**
	 * Static and shared by every instance, because the static newInstance reads it when building
	 * pages; onCreate must fill it before the adapter asks for any item.
	 */
	private static List<Topic> topics;

	private PopupWindow popupGroup, popupHelp;
	private boolean isVip = false;

	private EditText questionView;

	ListView replyLv;
	public List<ReplyContent> msgList;
	ReplyAdapter adapter;
	private Button sendBtn;
	private String uid;
	/**
	 * One cached reply thread per topic, indexed by pager position and sized to topics in
	 * onCreate; slots stay null until a reply task returns a record.
	 */
	private ReplyRecord[] replyRecords;
	/**
	 * Cleared by hideHintIconReceiver; while false, onPageSelected no longer shows or hides the
	 * check-result bar.
	 */
	private boolean writable = true;
	/**
	 * Menu item id to visibility, applied in onPrepareOptionsMenu; ids not in the map keep the
	 * visibility set by the menu resource.
	 */
	private Map<Integer, Boolean> menuItemsVisibility;

	private LessonDetailActivity lessonDetailActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Casts unconditionally, so this fragment can only be attached to a LessonDetailActivity.
		lessonDetailActivity = (LessonDetailActivity) getActivity();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playCompletedReceiver,
				new IntentFilter("ACTION_PLAY_COMPLETE"));

		// The hint-hiding broadcast is only listened for outside listening mode; onDestroy repeats
		// the same check so it unregisters only what was registered here.
		if (Constants.CUR_SLIDE_MENU_ID != R.id.slide_menu_listening) {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(hideHintIconReceiver,
					new IntentFilter("ACTION_HIDE_HINT_ICON"));
		}
		// get data
		String destination = getActivity().getIntent().getStringExtra("LESSON_DETAIL_DATA_PATH");
		// parse data
		String practiceFilePath = new StringBuffer(destination).append("practice.xml").toString();
		List<Element> elements = null;
		boolean isSaved = false;
		// A zero count on the activity means the count is not known yet for this lesson. The
		// database is asked first; only when it holds no topics is the XML parsed, and the element
		// count becomes the topic count. A non-zero count already held by the activity means the
		// topics were saved earlier.
		if (lessonDetailActivity.countOfTopics == 0) {
			int topicCount = TopicGenerator.getTopicCount(getActivity(), lessonDetailActivity.lessonId);
			if (topicCount == 0) {// there are no data in DB, need to read from
									// xml file and save to DB
				elements = XmlDataReader.getElements(practiceFilePath, "/Array/*");
				if (elements != null) {
					topicCount = elements.size();
				}
			} else {// there are data in DB, just need to query them;
				isSaved = true;
			}
			lessonDetailActivity.countOfTopics = topicCount;
		} else {
			isSaved = true;
		}
		// organize to topics
		topics = TopicGenerator.getTopics(getActivity(), lessonDetailActivity.lessonId,
				lessonDetailActivity.countOfTopics > 35 ? lessonDetailActivity.curGroupId
						: 0, lessonDetailActivity.countOfTopics, isSaved, elements);
		// Sized after topics are built so each page index has a slot.
		replyRecords = new ReplyRecord[topics.size()];
		// set menu visibility
		initMenuItemVisibility();

		// Persists freshly parsed XML topics so later visits take the database branch above.
		if (!isSaved && elements != null && !elements.isEmpty()) {
			SaveTopicsTask saveTopicsTask = new SaveTopicsTask(getActivity(), elements);
			saveTopicsTask.execute(new String[] { lessonDetailActivity.lessonId });
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		uid = Utils.getUid(getActivity());

		View rootView = inflater.inflate(R.layout.fragment_tab_practice, container, false);
		practiceViewPager = (ViewPager) rootView.findViewById(R.id.pager);
		mPageAdapter = new ContainerPageAdapter(getChildFragmentManager());
		practiceViewPager.setAdapter(mPageAdapter);
		// Page fragments are nested, so the child fragment manager owns them.
		mPageAdapter.notifyDataSetChanged();
		practiceViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int curItemPosition) {
				lessonDetailActivity.playedTimes = lessonDetailActivity.needTimes;
				Fragment curFragment = (Fragment) practiceViewPager.getAdapter().instantiateItem(practiceViewPager,
						curItemPosition);
				if (curFragment != null) {
					// Stored so onActivityResult can forward results to the page that was on
					// screen.
					currentItem = curItemPosition;
					// The audio queue and page-change timer are reset first so audio from the
					// previous page does not carry over.
					if (Constants.CUR_SLIDE_MENU_ID == R.id.slide_menu_listening) {
						String audio = "";
						lessonDetailActivity.clearAudioFile();
						lessonDetailActivity.cancelChangePageTimer();
						View cv = curFragment.getView();
						if (curFragment instanceof ChoiceTopicFragment) {
							if (cv != null) {
								// The file name is carried in the view tag of the audio icon; it
								// is queued again only when a page must be heard more than once.
								audio = cv.findViewById(R.id.practice_audio_icon).getTag().toString();
								if (lessonDetailActivity.needTimes > 1) {
									lessonDetailActivity.audioFiles.add(audio);
								}
							}
						} else if (curFragment instanceof EssayTopicFragment) {
							lessonDetailActivity.releasePlayer();
							if (cv != null) {
								Object tagValue = cv.findViewById(R.id.container_layout).getTag();
								if (tagValue != null) {
									int index = 0;
									// The tag holds colon-separated file names; the first plays
									// now and the rest are queued. Example: "a:b:c" plays "a" and
									// appends "b" and "c" to audioFiles.
									String[] fileArray = tagValue.toString().split(":");
									for (String fileName : fileArray) {
										if (index == 0) {
											audio = fileName;
										} else {
											lessonDetailActivity.audioFiles.add(fileName);
										}
										++index;
									}
								}
							}
						} else if (curFragment instanceof TyxtTopicFragment) {
							lessonDetailActivity.releasePlayer();
							audio = ((TyxtTopicFragment) curFragment).getAudioFile();
							lessonDetailActivity.audioFiles.add(audio);
						}
						// Called for every page type in listening mode, with an empty string when
						// no audio was found.
						lessonDetailActivity.playAudio(audio);
					}

					if (curFragment instanceof XdwTopicFragment) {
						((XdwTopicFragment) curFragment).setTopicHelpStatus();
					} else if (curFragment instanceof KtyczjTopicFragment) {
						((KtyczjTopicFragment) curFragment).setTopicHelpStatus();
					} else if (curFragment instanceof SxtTopicFragment) {
						((SxtTopicFragment) curFragment).setTopicHelpStatus();
					}
				}

				if (writable && !(curFragment instanceof XdwTopicFragment)
						&& !(curFragment instanceof KtyczjTopicFragment) && !(curFragment instanceof SxtTopicFragment)) {
					// Example: with 10 topics, position 9 is the last page, so the bar appears and
					// isTheLastItem becomes true; any other position hides it.
					if (topics != null && curItemPosition + 1 == topics.size()) {
						lessonDetailActivity.showCheckResultBar(getView());
						lessonDetailActivity.isTheLastItem = true;
					} else {
						lessonDetailActivity.hideCheckResultBar(getView());
						lessonDetailActivity.isTheLastItem = false;
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
		});
		// generate a pop window for help
		View popupHelpView = inflater.inflate(R.layout.topic_help_pop, null);
		popupHelp = new PopupWindow(popupHelpView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupHelp.setTouchable(true);
		popupHelp.setOutsideTouchable(true);
		// A background drawable is set, together with outside-touchable, so touches outside the
		// popup dismiss it.
		popupHelp.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

		replyLv = (ListView) popupHelpView.findViewById(R.id.faq_list);
		msgList = new ArrayList<ReplyContent>();
		// msgList is shared with the adapter; showFAQ and the help menu clear and refill this same
		// list and then notify the adapter.
		adapter = new ReplyAdapter(getActivity(), msgList, uid);
		replyLv.setAdapter(adapter);

		sendBtn = (Button) popupHelpView.findViewById(R.id.send);
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View helpView = popupHelp.getContentView();
				questionView = (EditText) helpView.findViewById(R.id.question);

				// Empty input does nothing: no keyboard change and no request.
				if (!TextUtils.isEmpty(questionView.getText())) {
					String contents = questionView.getText().toString();

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					int topicIndex = practiceViewPager.getCurrentItem();
					// Reuses the cached thread for the current page if one exists, so the new
					// question goes into the same record; otherwise starts a new record.
					ReplyRecord replyRecord = replyRecords[topicIndex];
					if (replyRecord == null) {
						replyRecord = new ReplyRecord();
					}
					Topic topic = topics.get(topicIndex);
					String topicId = topic.getOid();
					replyRecord.setCourseId(lessonDetailActivity.courseId);
					replyRecord.setLessonId(lessonDetailActivity.lessonId);
					replyRecord.setOrgId(lessonDetailActivity.orgId);
					replyRecord.setUid(uid);
					replyRecord.setNewContent(contents);
					replyRecord.setTopicId(topicId);
					replyRecord.setTimeStamp(Utils.getTimestamp());

					// Disabled until setCurrentReply is called back, which re-enables it whether
					// the request succeeded or failed.
					sendBtn.setEnabled(false);
					// Mode 1 identifies a user question sent from this button; setCurrentReply
					// starts its own sync with mode 0.
					SynchReplyTask askTask = new SynchReplyTask(getActivity(), replyRecord, PracticeFragment.this, 1);
					askTask.execute();
				}
			}
		});

		// if there are more than 35 topics, generate a pop window
		if (lessonDetailActivity.countOfTopics > 35) {
			// generate a pop window for topic group selection
			View popupGroupView = inflater.inflate(R.layout.topic_group_pop, null);
			FlowLayout containerView = (FlowLayout) popupGroupView.findViewById(R.id.topic_group_container);
			float density = Utils.getDensity(getActivity());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.dp2px(density, 68),
					Utils.dp2px(density, 68));
			int fontSizeInPx = Utils.sp2px(density, 16.0F);
			// One round button per group. Labels run from i*GROUP_SIZE+1 to (i+1)*GROUP_SIZE,
			// except the last, which ends at countOfTopics. Example: with 40 topics in 2 groups
			// the labels are 1-GROUP_SIZE and GROUP_SIZE+1-40.
			int groupCount = Utils.getGroupCount(lessonDetailActivity.countOfTopics);
			for (int i = 0; i < groupCount; i++) {
				RoundProgressBar groupItem = new RoundProgressBar(getActivity());
				// The lesson id rides on tag_one; only tag_two is read back in this fragment.
				groupItem.setTag(R.id.tag_one, lessonDetailActivity.lessonId);
				// The 1-based group number. The click handler passes it to showGroup, and
				// showGroupProgress uses it as the key into the groups map.
				groupItem.setTag(R.id.tag_two, Integer.valueOf(i + 1));
				groupItem.setLayoutParams(lp);
				StringBuffer text = new StringBuffer();
				text.append(i * Utils.GROUP_SIZE + 1)
						.append("-")
						.append(i < groupCount - 1 ? ((i + 1) * Utils.GROUP_SIZE)
								: lessonDetailActivity.countOfTopics);
				groupItem.setText(text.toString());
				groupItem.setTextSize(fontSizeInPx);
				groupItem.setRoundWidth(6);
				groupItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.e("222222222222222", "");
						((LessonDetailActivity) getActivity()).showGroup(Integer.parseInt(v.getTag(R.id.tag_two)
								.toString()), false);
						popupGroup.dismiss();
					}
				});
				containerView.addView(groupItem);
			}
			// Only created in this branch, so popupGroup stays null for lessons of 35 topics or
			// fewer; the group menu item checks this.
			popupGroup = new PopupWindow(popupGroupView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popupGroup.setTouchable(true);
			popupGroup.setOutsideTouchable(true);
			popupGroup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		}
		return rootView;
	}

	/**
	 * Last position seen by onPageSelected; stays 0 until the first page change.
	 */
	private int currentItem = 0;

	/**
	 * Exposes the page last reported by onPageSelected, which can lag behind the pager's own
	 * current item until a selection event fires.
	 */
	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Type 9 as the first topic hides the help item; the group item is shown only above 35 topics.
	 * The options menu is invalidated so onPrepareOptionsMenu applies the map.
	 */
	private void initMenuItemVisibility() {
		menuItemsVisibility = new HashMap<Integer, Boolean>();
		if (topics != null && topics.size() > 0) {
			String type = topics.get(0).getType();
			if ("9".equals(type)) {
				menuItemsVisibility.put(R.id.action_help, false);
			}
		}
		menuItemsVisibility.put(R.id.action_group, lessonDetailActivity.countOfTopics > 35);

		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.practice_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// show/hide menu
		if (menuItemsVisibility != null && !menuItemsVisibility.isEmpty()) {
			// Every stored entry is applied on each preparation, so later alterMenuVisibility
			// calls take effect after invalidation.
			for (Map.Entry<Integer, Boolean> entry : menuItemsVisibility.entrySet()) {
				menu.findItem(entry.getKey()).setVisible(entry.getValue());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Pauses audio and flags the tip dialog as open, which stops playCompletedReceiver from
		// queueing the next file.
		if (item.getItemId() == R.id.action_hint) {
			lessonDetailActivity.pausePlayer();
			int topicIndex = practiceViewPager.getCurrentItem();
			lessonDetailActivity.isTipDialogShowedUp = true;
			Topic topic = topics.get(topicIndex);
			// Type 13 pages show the reference answer inline, in bold-labelled HTML inside the
			// page's own view, instead of opening the tips dialog.
			if ("13".equals(topic.getType())) {
				Fragment mFragment = (Fragment) practiceViewPager.getAdapter().instantiateItem(practiceViewPager,
						practiceViewPager.getCurrentItem());
				if (mFragment != null) {
					View view = mFragment.getView();
					if (view != null) {

						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

						StringBuffer answerText = new StringBuffer();
						answerText.append("<b>").append(getString(R.string.correct_answer)).append("</b>")
								.append("\t\t").append(topic.getReferAnswer());
						TextView correctAnswerView = (TextView) view.findViewById(R.id.tips_title_correct_answer);
						correctAnswerView.setText(Html.fromHtml(answerText.toString()));
						correctAnswerView.setVisibility(View.VISIBLE);

					}
				}
			} else {
				DialogFragment tipsDialogFragment = TipsDialogFragment.newInstance(topic);
				tipsDialogFragment.show(getFragmentManager(), "dialog");
			}
		} else if (item.getItemId() == R.id.action_group) {
			// Shows the group popup and starts a task that loads per-group progress; the task
			// passes its results to showGroupProgress.
			if (popupGroup != null) {
				View selectedMenu = getActivity().findViewById(R.id.action_group);
				popupGroup.showAsDropDown(selectedMenu);
				GetGroupProgressTask getGroupProgressTask = new GetGroupProgressTask(getActivity(),
						PracticeFragment.this);
				getGroupProgressTask.execute(new String[] { lessonDetailActivity.lessonId });
			}
		} else if (item.getItemId() == R.id.action_help) {
			if (popupHelp != null && topics != null && practiceViewPager.getCurrentItem() < topics.size()) {
				int curIndex = practiceViewPager.getCurrentItem();
				int type = Integer.parseInt(topics.get(curIndex).getType());
				// Help is free for topic types 7, 9 and 18; any other type requires VIP, otherwise
				// the purchase dialog is offered.
				if (type == 7 || type == 9 || type == 18 || isVip) {
					ReplyRecord replyRecord = replyRecords[curIndex];
					// The list is emptied before the local load so the previous topic's thread
					// never shows under the new topic.
					msgList.clear();
					adapter.notifyDataSetChanged();
					if (replyRecord == null) {
						// With no cached thread, a record keyed by user, organisation, course,
						// lesson and topic id is built so the local lookup has something to match.
						replyRecord = new ReplyRecord(uid, lessonDetailActivity.orgId, lessonDetailActivity.courseId,
								lessonDetailActivity.lessonId, topics.get(curIndex).getOid());
					}
					GetLocalReplyTask glrrTask = new GetLocalReplyTask(getActivity(), replyRecord, this);
					glrrTask.execute();

					View selectedMenu = getActivity().findViewById(R.id.action_help);
					popupHelp.showAsDropDown(selectedMenu);
				} else {
					buyVipDialog();
				}

			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Request code 0 marks the VIP purchase flow; onActivityResult uses it to refresh isVip when
	 * the purchase screen returns OK.
	 */
	private void buyVipDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(R.string.teach_str);
		dialog.setPositiveButton(R.string.buyvip_str, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivityForResult(new Intent(getActivity(), BuyVipActivity.class).putExtra("flag", 1), 0);
			}
		});
		dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 0 is the VIP purchase launched from buyVipDialog; code 1 is passed on to the page
		// whose position was last recorded by onPageSelected.
		if (requestCode == 0) {
			if (resultCode == getActivity().RESULT_OK) {
				isVip = UserInfoUtil.getInstance(getActivity()).getVipStatusResult();
			}
		} else if (requestCode == 1) {
			Fragment curFragment = (Fragment) practiceViewPager.getAdapter().instantiateItem(practiceViewPager,
					currentItem);
			if (curFragment != null) {
				curFragment.onActivityResult(requestCode, resultCode, data);
			}
		}

	}

	/**
	 * Looks the dimension up by name among the platform resources and returns 0 when it is not
	 * defined.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * popupGroup is dereferenced without a check, so this may only run after the group popup was
	 * built, that is for lessons of more than 35 topics.
	 */
	public void showGroupProgress(Map<Integer, TopicGroup> groups) {
		FlowLayout groupContainer = (FlowLayout) popupGroup.getContentView().findViewById(R.id.topic_group_container);
		for (int i = 0; i < groupContainer.getChildCount(); i++) {
			RoundProgressBar groupView = (RoundProgressBar) groupContainer.getChildAt(i);
			// Colours are read from resources only while attached, because a task callback can
			// arrive after the fragment has been removed.
			if (isAdded()) {
				groupView.setRoundColor(getResources().getColor(R.color.progress_unfinished));
				groupView.setRoundProgressColor(getResources().getColor(R.color.word_practice_pb_p));
			}

			// curGroupId is 1-based while child indexes are 0-based, so group 1 matches the first
			// button.
			if (i == lessonDetailActivity.curGroupId - 1) {
				groupView.setSelected(true);
				if (isAdded()) {
					groupView.setRoundBackgroundColor(getResources().getColor(R.color.selected_round));
				}
			}

			int groupId = Integer.parseInt(groupView.getTag(R.id.tag_two).toString());
			TopicGroup topicGroup = groups.get(groupId);
			// Groups with no entry or zero total keep their previous progress. Example: 3 finished
			// of 8 gives 3/8*100 = 37.5, truncated to 37.
			if (topicGroup != null && topicGroup.total != 0) {
				groupView.setProgress((int) ((topicGroup.finished + 0.0f) / topicGroup.total * 100));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, so a VIP status changed elsewhere applies to the next help
		// request.
		isVip = UserInfoUtil.getInstance(getActivity()).getVipStatusResult();
		lessonDetailActivity.startPlayer();
	}

	@Override
	public void onPause() {
		super.onPause();
		lessonDetailActivity.pausePlayer();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Clears the support Fragment's private child manager field by reflection after
			// detach; if the field cannot be found or set, the exception is ignored and detach
			// proceeds.
			Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
			f.setAccessible(true);
			f.set(this, null);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears a global collection held in Constants whenever this fragment is destroyed.
		Constants.SEARCH_RECORDS.clear();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playCompletedReceiver);
		if (Constants.CUR_SLIDE_MENU_ID != R.id.slide_menu_listening) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(hideHintIconReceiver);
		}
	}

	/**
	 * Builds each page through newInstance, so page contents come from the static topics list at
	 * the time the page is created.
	 */
	private class ContainerPageAdapter extends FragmentStatePagerAdapter {

		public ContainerPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return PracticeFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return topics.size();
		}

		/**
		 * Empty, so page state saved by the base adapter is not reapplied and pages are rebuilt
		 * through getItem.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}

	/**
	 * Packs the topic, total count and position into arguments and lets the factory choose the
	 * page fragment class from them.
	 */
	public static Fragment newInstance(int position) {
		// create a bundle to pass arguments
		Bundle args = new Bundle();
		args.putSerializable("TOPIC", topics.get(position));
		args.putInt("TOPIC_TOTAL_NUM", topics.size());
		args.putInt("TOPIC_CURRENT_POSITION", position);

		return ContentFragmentFactory.generateContentFragment(args);
	}

	private BroadcastReceiver playCompletedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Plays the next queued file after the previous one finishes, while files remain and
			// no tip dialog is open; curIndex advances after each start.
			if (lessonDetailActivity.audioFiles != null
					&& lessonDetailActivity.curIndex < lessonDetailActivity.audioFiles.size()
					&& !lessonDetailActivity.isTipDialogShowedUp) {

				// The delay comes from the broadcast, defaulting to Constants.PAUSE_TIME_MEDIUM
				// when the extra is absent.
				Long delay = intent.getLongExtra("TASK_DELAY", Constants.PAUSE_TIME_MEDIUM);
				if (delay == null) {
					lessonDetailActivity.startPlayTask(lessonDetailActivity.audioFiles
							.get(lessonDetailActivity.curIndex));
				} else {
					lessonDetailActivity.startPlayTask(lessonDetailActivity.audioFiles
							.get(lessonDetailActivity.curIndex), delay);
				}
				lessonDetailActivity.curIndex++;

			}
		}
	};

	private BroadcastReceiver hideHintIconReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs once: it hides the hint item, stops the last-page bar logic by clearing
			// writable, and unregisters itself.
			menuItemsVisibility.put(R.id.action_hint, false);
			getActivity().invalidateOptionsMenu();
			writable = false;
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(hideHintIconReceiver);
		}
	};

	@Override
	public void setCurrentReply(ReplyRecord record, final int from, String errMsg) {
		sendBtn.setEnabled(true);
		if (from == -1) {
			if (TextUtils.isEmpty(errMsg)) {
				UIUtils.showToast(getActivity(), getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT);
			} else {
				UIUtils.showToast(getActivity(), errMsg, Toast.LENGTH_SHORT);
			}
		} else if (record != null) {
			if (from == 2 && questionView != null) {
				questionView.setText(null);
			}
			if (replyRecords == null || TextUtils.isEmpty(record.getOrgId())) {
				record.setOrgId(lessonDetailActivity.orgId);
				record.setCourseId(lessonDetailActivity.courseId);
				record.setLessonId(lessonDetailActivity.lessonId);
			} else {
				// Stored under the pager's current item, so a reply that arrives after the user
				// swipes is cached under the newly shown topic.
				replyRecords[practiceViewPager.getCurrentItem()] = record;
				showFAQ();
			}

			// Records not yet from the server are synced with mode 0, whose result returns here
			// again.
			if (!record.isFromServer()) {
				SynchReplyTask askTask = new SynchReplyTask(getActivity(), record, this, 0);
				askTask.execute();
			}
		}
	}

	/**
	 * Parses the record's raw contents into messages, replaces msgList with them and scrolls to
	 * the last message; a record with empty contents leaves the list untouched.
	 */
	private void showFAQ() {
		ReplyRecord curRecord = replyRecords[practiceViewPager.getCurrentItem()];
		if (curRecord != null && !TextUtils.isEmpty(curRecord.getContents())) {
			curRecord.setMsgList(Utils.getReplyContents(curRecord.getContents()));
			msgList.clear();
			if (curRecord.getMsgList() != null) {
				msgList.addAll(curRecord.getMsgList());
			}
			adapter.notifyDataSetChanged();
			replyLv.setSelection(adapter.getCount() - 1);
		}
	}

	@Override
	public void alterMenuVisibility(int id, boolean operation) {
		// Skipped once detached, because invalidating the menu needs the activity.
		if (getActivity() != null) {
			menuItemsVisibility.put(id, operation);
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void sendReplySuccess(ReplyRecord replyRecorded, int position) {
		// Caches the record at the position given by the task, then reloads the current page's
		// thread from local storage and shows the help popup again.
		if (replyRecords != null && replyRecorded != null) {
			replyRecords[position] = replyRecorded;
		}
		if (popupHelp != null) {
			if (topics != null && practiceViewPager.getCurrentItem() < topics.size()) {
				int curIndex = practiceViewPager.getCurrentItem();
				ReplyRecord replyRecord = replyRecords[curIndex];
				if (replyRecord == null) {
					replyRecord = new ReplyRecord(uid, lessonDetailActivity.orgId, lessonDetailActivity.courseId,
							lessonDetailActivity.lessonId, topics.get(curIndex).getOid());
				}
				GetLocalReplyTask glrrTask = new GetLocalReplyTask(getActivity(), replyRecord, this);
				glrrTask.execute();
			}
			View selectedMenu = getActivity().findViewById(R.id.action_help);
			popupHelp.showAsDropDown(selectedMenu);
		}
	}
}
