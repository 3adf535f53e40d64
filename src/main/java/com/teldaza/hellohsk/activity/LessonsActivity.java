/*
 * Shows the courses and lessons of one course group (orgId), and opens a lesson once its data sits
 * unpacked on external storage. Loading runs in steps: GetLessonAttributeTask fills lessonAttrs
 * from the local DB or the network, getData builds tempCourses on a worker thread, and mHandler
 * swaps them into the adapter's list, starts the practice-record sync and may jump straight to a
 * lesson. A tap on a paid lesson by a non-VIP user first checks unfinished orders, whose result
 * arrives in postResult; other taps go to downloadAndShow, which either opens the lesson or runs
 * AsyncDownloadTask to fetch and unzip it. cIndex, lIndex, folder, destination and lessonView
 * carry the selected lesson between these steps, so they must be set before showDetail runs.
 */
package com.teldaza.hellohsk.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.teldaza.hellohsk.R;
import com.teldaza.hellohsk.activity.frame.BaseActionbarActivity;
import com.teldaza.hellohsk.activity.frame.MyApplication;
import com.teldaza.hellohsk.activity.membership.BuyVipActivity;
import com.teldaza.hellohsk.adapter.LessonsAdapter;
import com.teldaza.hellohsk.custom.HsDialog;
import com.teldaza.hellohsk.db.CompleteProgressDBHelper;
import com.teldaza.hellohsk.db.LessonDBHelper;
import com.teldaza.hellohsk.db.TopicDBHelper;
import com.teldaza.hellohsk.interfaces.DealingAsynTaskResult;
import com.teldaza.hellohsk.pojo.CompleteProgress;
import com.teldaza.hellohsk.pojo.Course;
import com.teldaza.hellohsk.pojo.Lesson;
import com.teldaza.hellohsk.pojo.LessonAttribute;
import com.teldaza.hellohsk.pojo.LessonAttributeBean;
import com.teldaza.hellohsk.pojo.PracticeRecord;
import com.teldaza.hellohsk.pojo.UserStudyRecord;
import com.teldaza.hellohsk.service.NetWorkService;
import com.teldaza.hellohsk.service.SyncProgress;
import com.teldaza.hellohsk.task.GetLocalCPTask;
import com.teldaza.hellohsk.task.SynchCPTask;
import com.teldaza.hellohsk.task.SynchPracticeRecordTask;
import com.teldaza.hellohsk.task.SynchUnfinishedOrderTask;
import com.teldaza.hellohsk.utils.Constants;
import com.teldaza.hellohsk.utils.FileUtils;
import com.teldaza.hellohsk.utils.HttpUtils_2;
import com.teldaza.hellohsk.utils.StringUtil;
import com.teldaza.hellohsk.utils.ThreadPoolUtil;
import com.teldaza.hellohsk.utils.UIUtils;
import com.teldaza.hellohsk.utils.UserInfoUtil;
import com.teldaza.hellohsk.utils.Utils;
import com.teldaza.hellohsk.utils.XmlDataReader;
import com.teldaza.hellohsk.utils.logger.Logger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Implements SyncProgress, whose showCP receives completion progress, and DealingAsynTaskResult,
 * whose postResult receives the unfinished-order result.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class LessonsActivity extends BaseActionbarActivity implements
		SyncProgress, DealingAsynTaskResult {
	private final String TAG = "LessonsActivity";
	private ListView mLessonLV;
	private LessonsAdapter mAdapter;
	// The same list instance is handed to LessonsAdapter, so it is only cleared and refilled,
	// never reassigned; reassigning it would leave the adapter showing the old list.
	private List<Course> courses;
	// Written by the worker thread in getData and copied into courses on the main thread by
	// mHandler.
	private List<Course> tempCourses;
	private AsyncDownloadTask downloadTask;
	private HsDialog mDialog;
	private GetLessonAttributeTask getLessonAttrTask;
	// Per-lesson attributes for orgId, such as the free flag. getData expects it non-null, which
	// holds because getData runs only after a non-empty check.
	private List<LessonAttribute> lessonAttrs;
	private SynchPracticeRecordTask recordTask;
	// folder is the relative path orgId/courseOid/lessonOid of the chosen lesson. destination is
	// its absolute directory and ends with a separator, so fileName can be appended directly.
	private String orgId, folder, destination;
	private String fileName = "data.zip";
	private String uid;
	// Course and lesson positions of the chosen lesson, read by showDetail.
	private int cIndex = 0, lIndex = 0;
	// isVip only ever changes from false to true, in onResume. synComplete is set once the local
	// progress task has started.
	private boolean isVip = false, synComplete = false;
	private LinearLayout mMainLin;
	private LinearLayout mLoadingLin;
	// Row view of the tapped lesson. It is null when the continue logic opens a lesson, so
	// showDetail then skips the row indicators.
	private View lessonView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The title comes from the "name" extra of the starting intent.
		this.getSupportActionBar().setTitle(
				this.getIntent().getStringExtra("name"));
		setContentView(R.layout.activity_lessons);
		// initView must run before getLessonData, because the loading task and its callbacks use
		// orgId, the views and the adapter set up there.
		initView();
		getLessonData();
	}

	private void initView() {
		orgId = this.getIntent().getStringExtra("OrgId");
		uid = Utils.getUid(getBaseContext());
		mLessonLV = (ListView) this.findViewById(R.id.lessons_lv);
		mMainLin = (LinearLayout) this.findViewById(R.id.main);
		mLoadingLin = (LinearLayout) findViewById(R.id.lin_loading);
		courses = new ArrayList<Course>();
		mAdapter = new LessonsAdapter(getBaseContext(), R.layout.item_lessons,
				courses);
		mAdapter.setVip(isVip);
		// Records the indices, row view and folder path for showDetail, then gates paid lessons: a
		// lesson with free 0 opened by a non-VIP user goes through the unfinished-order check,
		// while free lessons, or any lesson for a VIP, go straight to download or display.
		mAdapter.setOnLessonAdapterItemClick(new LessonsAdapter.LessonsAdapterItem() {
			@Override
			public void onItemClick(int courseIndex, int lessonIndex, View view) {
				Course course = courses.get(courseIndex);
				Lesson lesson = course.getLessons().get(lessonIndex);
				cIndex = courseIndex;
				lIndex = lessonIndex;
				lessonView = view;
				StringBuffer folderBuffer = new StringBuffer(orgId);
				folderBuffer.append(File.separator).append(course.getOid())
						.append(File.separator).append(lesson.getOid());
				folder = folderBuffer.toString();
				Log.d(TAG, isVip + "");
				if (lesson.getFree() == 0 && !isVip) {
					checkUnfinishedOrder();
				} else {
					downloadAndShow();
				}
			}

			// Offers to delete a lesson's downloaded data, but only when its folder exists. The
			// path is built the same way as destination in downloadAndShow.
			@Override
			public void onItemLongClick(final int courseIndex, final int lessonIndex,
					final View view) {

				Course course = courses.get(courseIndex);
				final Lesson lesson = course.getLessons().get(lessonIndex);
				StringBuffer folder = new StringBuffer(orgId);
				folder.append(File.separator).append(course.getOid())
						.append(File.separator).append(lesson.getOid());
				final String folderPath = new StringBuffer(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						.toString()).append("/hsChinese/hsk4/")
						.append(folder).append(File.separator).toString();
				File folderFile = new File(folderPath);
				if (folderFile.exists()) {
					AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(
							LessonsActivity.this);
					dialog.setMessage(R.string.clear_buffer);
					dialog.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The row switches back to the download indicator before the deletion
							// starts.
							view.findViewById(R.id.lesson_progress_download)
									.setVisibility(View.VISIBLE);
							view.findViewById(R.id.lesson_progress_prec)
									.setVisibility(View.GONE);
							clearBuffer(lesson, folderPath, lessonIndex,
									courseIndex);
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
			}
		});
		// Tapping the main layout reloads the lesson list, which serves as a retry after a failed
		// load.
		mMainLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getLessonData();
			}
		});
		mLessonLV.setAdapter(mAdapter);
		// Registered here and unregistered in onDestroy. The receiver reacts to the end of the
		// practice-record sync.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				syncPracticeRecordCompletedReceiver,
				new IntentFilter("ACTION_SYNC_PRACTICE_RECORD_COMPLETE"));
	}

	/**
	 * Check unfinished order
	 */
	private void checkUnfinishedOrder() {
		// A blocking dialog that stays up until postResult dismisses it.
		mDialog = new HsDialog(this, R.style.pop_dialog, "", false, false);
		mDialog.show();
		SynchUnfinishedOrderTask synchUnfinishedOrderTask = new SynchUnfinishedOrderTask(
				this);
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor lets
		// this task run alongside the others.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			synchUnfinishedOrderTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
		} else {
			synchUnfinishedOrderTask.execute(new String[] {});
		}
	}

	// Opens the lesson directly when its directory exists and Utils.needDownload accepts the file
	// list. Otherwise it downloads the data, or shows a toast when offline. For orgId A, course C1
	// and lesson L3, destination becomes <external storage>/hsChinese/hsk4/A/C1/L3/.
	private void downloadAndShow() {
		destination = new StringBuffer(Environment
				.getExternalStorageDirectory().getAbsolutePath().toString())
				.append("/hsChinese/hsk4/").append(folder)
				.append(File.separator).toString();
		File directory = new File(destination);
		if (directory.exists() && !Utils.needDownload(directory.list())) {
			showDetail();
		} else {
			if (Utils.isNetworkValid(LessonsActivity.this)) {
				downloadTask = new AsyncDownloadTask(folder);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					downloadTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				} else {
					downloadTask.execute(new Void[] {});
				}
			} else {
				UIUtils.showToast(getBaseContext(),
						getString(R.string.error_network_unavailable),
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Async Task download and unzip course data.
	 * 
	 */
	public class AsyncDownloadTask extends AsyncTask<Void, Integer, Long> {
		/**
		 * The task's own progress dialog, shadowing the activity's HsDialog field. Its max starts
		 * at 1 and is reset in kilobytes once the content length is known.
		 */
		private ProgressDialog mDialog;
		private FileUtils fileUtils;
		private String folder;
		private Call downloadCall;
		/**
		 * Cleared when the user cancels. It stops the copy loop and skips extraction even if the
		 * worker thread is not interrupted.
		 */
		private boolean notCanceled = true;

		public AsyncDownloadTask(String _folder) {
			folder = _folder;
			fileUtils = new FileUtils();
			mDialog = new ProgressDialog(LessonsActivity.this);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setProgress(0);
			mDialog.setMax(1);
			mDialog.setCanceledOnTouchOutside(false);
			// The button only cancels the dialog. The cancel listener below then cancels the task,
			// so the button and any other cancel of the dialog end the same way.
			mDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mDialog.cancel();
						}
					});
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) interrupts the worker, and AsyncTask then calls onCancelled
					// instead of onPostExecute.
					cancel(true);
					notCanceled = false;
				}
			});
		}

		@Override
		protected void onPreExecute() {
			/**
			 * prepare for downloading. delete data first, then to create
			 * folder, and then last to download the whole data.
			 */
			deleteFile();
			if (mDialog != null) {
				mDialog.show();
				setNumberFormat();
			}
		}

		/**
		 * Removes the whole lesson directory, so no partial download or extraction is left behind
		 * for downloadAndShow to find.
		 */
		private void deleteFile() {
			File file = new File(destination);
			if (file.exists()) {
				Utils.recursiveDel(file);
			}
		}

		@Override
		protected Long doInBackground(Void... params) {
			// return -1: cancelled or decompress failed, return 0: no data,
			// return 1: cancelled before start, else return file length
			if (isCancelled()) {
				return 1L;
			}
			// First asks the server, through an OkHttp call, for the real address of fileName
			// within folder. A null answer maps to 0, meaning no data.
			String realUrl = getRealDownloadUrl();
			if (isCancelled()) {
				return -1L;
			}
			if (realUrl == null) {
				return 0L;
			} else {
				// A download that yields zero bytes, including an unknown content length, ends as
				// 0. Once bytes are written, extraction runs unless the user cancelled, and a
				// failed extraction maps to -1. For example, a 2,500,000-byte zip that unpacks
				// returns 2500000.
				long totalSize = downloadFile(realUrl);
				if (totalSize == 0) {
					return totalSize;
				} else {
					if (notCanceled) {
						if (!extractFile()) {
							return -1L;
						}
					}
					return totalSize;
				}
			}
		}

		/**
		 * Uses the response body text as the URL only when the response succeeds and is not empty.
		 * Errors, empty bodies and IOExceptions give null.
		 */
		private String getRealDownloadUrl() {
			NetWorkService mService = new NetWorkService();
			downloadCall = mService.getOkDownLoadUrlByCpid(folder
					+ File.separator + fileName);
			String url = null;
			try {
				Response response = downloadCall.execute();
				if (response.isSuccessful()) {
					url = response.body().string();
					Logger.e("download Url:" + url);
					if (StringUtil.isNotEmpty(url)) {
						return url;
					}
				} else {
					response.body().close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs only for tasks that were not cancelled. A result of 0 or -1 removes the directory
		 * and shows the matching message; a positive length opens the lesson.
		 */
		@Override
		protected void onPostExecute(Long result) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				mDialog = null;
			}
			if (result <= 0) {
				deleteFile();
				showErrorMsg(result);
			} else if (isCancelled()) {
				deleteFile();
			} else {
				showDetail();
			}
		}

		/**
		 * Called instead of onPostExecute after a cancel. It deletes partial files and aborts the
		 * address request if it is still running.
		 */
		@Override
		protected void onCancelled() {
			deleteFile();
			if (downloadCall != null) {
				downloadCall.cancel();
			}
			super.onCancelled();
		}

		/**
		 * With two values, a second value of -1 switches the dialog to indeterminate mode. A
		 * single value is the number of kilobytes copied so far.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (mDialog != null) {
				if (values.length > 1) {
					if (values[1] == -1) {
						// makes dialog become indeterminate mode
						mDialog.setIndeterminate(true);
					}
				} else {
					mDialog.setProgress(values[0]);
				}
			}
		}

		/**
		 * Reads the content length first; an unknown length (-1) returns 0 before any folder or
		 * file is created. The dialog max is set in kilobytes, so 2,500,000 bytes gives 2441, in
		 * the same unit as the count/1024 values that copy publishes.
		 */
		private long downloadFile(String urlStr) {
			long totalSize = 0;
			File folder = new File(destination);
			URL mUrl;
			try {
				mUrl = new URL(urlStr);
				URLConnection connection = mUrl.openConnection();
				int length = connection.getContentLength();
				// check the remote resource is available
				if (length == -1) {
					return totalSize;
				}

				if (!folder.exists()) {
					folder.mkdirs();
				}
				mDialog.setMax(length / 1024);
				OutputStream oStream = new FileOutputStream(destination
						+ fileName);
				publishProgress(0, length);
				InputStream iStream;
				try {
					// If opening the input stream fails, the output file already created is closed
					// before the exception reaches the outer handler, which logs it and returns 0.
					iStream = connection.getInputStream();
				} catch (IOException e) {
					oStream.close();
					throw e;
				}
				totalSize = copy(iStream, oStream);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return totalSize;
		}

		/**
		 * Unzips the archive into destination with zip4j. The archive is deleted whether or not
		 * extraction succeeds, and only on success does FileUtils.createNoMediaFile run on the
		 * directory.
		 */
		private boolean extractFile() {
			String zipFileName = destination + fileName;
			try {
				ZipFile zipFile = new ZipFile(zipFileName);
				zipFile.extractAll(destination);
			} catch (ZipException ex) {
				ex.printStackTrace();
				new File(destination).delete();
				return false;
			} finally {
				new File(zipFileName).delete();
			}
			fileUtils.createNoMediaFile(destination);
			return true;
		}

		/**
		 * Copies in 8 KB chunks and publishes whole kilobytes after each chunk, for example 8
		 * after the first full chunk. The loop stops early once notCanceled is cleared and returns
		 * the bytes written so far. Both streams are closed in every case.
		 */
		private int copy(InputStream input, OutputStream output)
				throws IOException {
			final int EOF = -1;
			final int BUFFER_SIZE = 1024 * 8;
			byte[] buffer = new byte[BUFFER_SIZE];
			BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
			BufferedOutputStream out = new BufferedOutputStream(output,
					BUFFER_SIZE);
			int count = 0;
			try {
				int n = 0;
				while (notCanceled && EOF != (n = in.read(buffer, 0, BUFFER_SIZE))) {
					out.write(buffer, 0, n);
					count += n;
					publishProgress(count / 1024);
				}
				out.flush();
			} catch (IOException e) {
				throw e;
			} finally {
				try {
					out.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				try {
					in.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			return count;
		}

		/**
		 * Shows progress as "x kb/y kb". The format setter exists only from Honeycomb on, hence
		 * the version check.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void setNumberFormat() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mDialog.setProgressNumberFormat("%1d kb/%2d kb");
			}
		}
	}

	// Receives the result of the unfinished-order check: 1 goes on to download or display, 2
	// offers a retry, and any other value prompts the user to buy VIP. It always returns 0.
	@Override
	public int postResult(Long result, int taskFlag) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (result == 1) {
			downloadAndShow();
		} else if (result == 2) {
			showUnfinishedOrderDialog();
		} else {
			buyVipDialog();
		}
		return 0;
	}

	private void showUnfinishedOrderDialog() {
		AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(
				LessonsActivity.this);
		dialog.setMessage(R.string.error_conn_server_f);
		dialog.setPositiveButton(R.string.try_str, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retrying reruns the whole check, including a new blocking dialog.
				checkUnfinishedOrder();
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

	private void buyVipDialog() {
		AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(
				LessonsActivity.this);
		dialog.setMessage(R.string.lesson_vip_promt);
		dialog.setPositiveButton(R.string.buyvip_str, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// BuyVipActivity is started with the flag extra set to 1.
				startActivity(new Intent(getBaseContext(), BuyVipActivity.class)
						.putExtra("flag", 1));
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
	protected void onResume() {
		super.onResume();
		/**
		 * Get vip status
		 */
		if (!isVip) {
			// VIP status is read only while it is still false. Once it is true, it is pushed to
			// the adapter and never read again in this activity.
			isVip = UserInfoUtil.getInstance(this).getVipStatusResult();
			if (isVip) {
				mAdapter.setVip(isVip);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	// Deletes the files and clears the lesson's topics in the DB on a pool thread under a blocking
	// dialog. The lesson's status goes back to 0 on the main thread, and only if the activity is
	// not finishing.
	private void clearBuffer(final Lesson lesson, final String folderPath,
			final int lessonIndex, final int courseIndex) {
		mDialog = new HsDialog(LessonsActivity.this, R.style.pop_dialog, "",
				false, false);
		mDialog.show();
		ThreadPoolUtil.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				Utils.recursiveDel(new File(folderPath));
				TopicDBHelper topicDB = new TopicDBHelper(LessonsActivity.this);
				topicDB.clearTopicByLid(lesson.getOid());
				if (!isFinishing()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							courses.get(courseIndex).getLessons()
									.get(lessonIndex).setStatus(0);
							if (mDialog != null) {
								mDialog.dismiss();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * get lesson attribute
	 * 
	 */
	private class GetLessonAttributeTask extends
			AsyncTask<Void, Void, Boolean> {
		private Call call;

		private LessonAttributeBean lessonAttributeBean;

		/**
		 * Uses the cached attributes for orgId when there are any; otherwise it fetches them and
		 * caches the records. It returns false only when cancelled, so a failed fetch still
		 * reaches onPostExecute, with an empty or null list.
		 */
		@Override
		protected Boolean doInBackground(Void... arg0) {
			NetWorkService mService = new NetWorkService();
			String uid = Utils.getUid(LessonsActivity.this);
			LessonDBHelper mDbHelper = new LessonDBHelper(LessonsActivity.this);
			lessonAttrs = mDbHelper.queryLessonAttributeByOrgId(orgId);
			if (isCancelled()) {
				return false;
			}
			if (lessonAttrs == null || lessonAttrs.size() == 0) {
				call = mService.getCallToLessonAttribute(uid, MyApplication
						.getInstance().getLanguage(), MyApplication
						.getInstance().getProductId(), orgId, "0");
				lessonAttributeBean = HttpUtils_2.getResult(
						LessonAttributeBean.class, call);
				if (isCancelled()) {
					return false;
				}
				if (lessonAttributeBean != null && lessonAttributeBean.isSuccess()) {
					if (lessonAttributeBean.getRecords() != null) {
						lessonAttrs = lessonAttributeBean.getRecords();
						mDbHelper.saveLessonsAttribute(
								lessonAttributeBean.getRecords(), orgId);
					}
				}
			}
			return true;
		}

		/**
		 * Cancelling also aborts the HTTP call if it has been created.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (call != null) {
				call.cancel();
			}
		}

		/**
		 * An empty attribute list after loading is treated as a network error: the loading layout
		 * stays visible and the dialog is dismissed. When attributes are present, the dialog stays
		 * up while getData runs.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!isCancelled() && result) {
				mLoadingLin.setVisibility(View.GONE);
				if (lessonAttrs != null && lessonAttrs.size() > 0) {
					getData();
				} else {
					mLoadingLin.setVisibility(View.VISIBLE);
					UIUtils.showToast(getBaseContext(),
							getString(R.string.error_network_unavailable),
							Toast.LENGTH_SHORT);
					if (mDialog != null) {
						mDialog.dismiss();
					}
				}
			}
		}
	}

	// Worker threads only fill tempCourses. The list behind the adapter is replaced here on the
	// main thread, then the practice-record sync starts and the continue logic runs.
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 0:
				courses.clear();
				courses.addAll(tempCourses);
				mAdapter.setVip(isVip);
				mAdapter.notifyDataSetChanged();
				// The sync starts only after courses is filled, because the receiver that handles
				// its completion copies courses for GetLocalCPTask.
				SynchPracticeRecord();
				goLessonDetails();
				break;
			default:
				break;
			}
		};
	};

	// Reads the courses, then gives XmlDataReader.getLessons each course's directory, <external
	// storage>/hsChinese/hsk4/orgId/courseOid/. It merges in each lesson's total from the
	// completion-progress DB for this uid and its free flag from lessonAttrs. In each search the
	// first match wins, and lessons with no match keep the values they were read with.
	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				tempCourses = XmlDataReader.getCourses(getBaseContext(), orgId);
				StringBuffer strPath = new StringBuffer(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						.toString());
				strPath.append("/hsChinese/hsk4/").append(orgId)
						.append(File.separator);
				CompleteProgressDBHelper mDb = new CompleteProgressDBHelper(
						getBaseContext());
				for (Course course : tempCourses) {
					StringBuffer filePath = new StringBuffer(strPath);
					List<Lesson> lessons = XmlDataReader.getLessons(
							getBaseContext(), course.getOid(),
							filePath.append(course.getOid()).append(
									File.separator));
					CompleteProgress cps = new CompleteProgress(orgId,
							course.getOid(), null);
					cps.uid = uid;
					List<CompleteProgress> cpList = mDb.queryListTotal(cps);
					// When progress records exist, each lesson takes its total from the record
					// with the same lessonId. For lesson L2 with records for L1 and L2, the second
					// record's total is used. Without records, only the free flag is merged.
					if (cpList != null && cpList.size() > 0) {
						int size = lessons.size();
						int length = cpList.size();
						int attrsLength = lessonAttrs.size();
						for (int i = 0; i < size; i++) {
							Lesson lesson = lessons.get(i);
							String lessonId = lesson.getOid();
							for (int j = 0; j < length; j++) {
								CompleteProgress cp = cpList.get(j);
								if (lessonId.equals(cp.lessonId)) {
									lesson.setTotal(cp.total);
									break;
								}
							}
							for (int k = 0; k < attrsLength; k++) {
								LessonAttribute la = lessonAttrs.get(k);
								if (lessonId.equals(la.getLid())) {
									lesson.setFree(la.getFree());
									break;
								}
							}
						}
					} else {
						int size = lessons.size();
						int attrsLength = lessonAttrs.size();
						for (int i = 0; i < size; i++) {
							Lesson lesson = lessons.get(i);
							String lessonId = lesson.getOid();
							for (int k = 0; k < attrsLength; k++) {
								LessonAttribute la = lessonAttrs.get(k);
								if (lessonId.equals(la.getLid())) {
									lesson.setFree(la.getFree());
									break;
								}
							}
						}
					}
					course.setLessons(lessons);
				}
				// Message 0 hands the result to the main thread. courses must not be touched from
				// this thread, because the adapter reads it.
				mHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	// When the practice-record sync broadcasts that it has finished, clears the shared
	// Constants.PRACTICE_RECORDS list and starts GetLocalCPTask on a copy of courses for the
	// broadcast's courseId. The flag is 1 when the extra is absent.
	private BroadcastReceiver syncPracticeRecordCompletedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ACTION_SYNC_PRACTICE_RECORD_COMPLETE".equals(intent
					.getAction())) {
				Constants.PRACTICE_RECORDS.clear();
				int flag = intent.getIntExtra("flag", 1);
				String courseId = intent.getStringExtra("courseId");
				GetLocalCPTask localCPTask = new GetLocalCPTask(LessonsActivity.this,
						flag, new ArrayList<Course>(courses), lessonAttrs);
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						localCPTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new CompleteProgress(orgId, courseId, null));
					} else {
					localCPTask.execute(new CompleteProgress(orgId, courseId, null));
					}
					// Set only when the task started without an exception.
					synComplete = true;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "同步本地完成记录失败");
				}
			}
		}
	};

	// Unregisters the receiver and cancels any download, whose onCancelled then deletes its
	// partial data.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					syncPracticeRecordCompletedReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (downloadTask != null) {
			try {
				downloadTask.cancel(true);
			} catch(Exception ex){
				Log.e(TAG, "取消下载课程数据任务出错");
			}
		}
	}

	public void showErrorMsg(long result) {
		int resid = R.string.error_download_failed;
		// -1 means extraction failed. 0 and any other value show the general download failure
		// message.
		if (result == -1) {
			resid = R.string.error_decompress_failed;
		}
		Toast.makeText(LessonsActivity.this, getString(resid),
				Toast.LENGTH_LONG).show();
	}

	// Startup sync of practice records for the whole orgId, with a null course and flag 1. showCP
	// starts a sync for a single course with flag 0.
	private void SynchPracticeRecord() {
		recordTask = new SynchPracticeRecordTask(this,
				new PracticeRecord(orgId, null), true, 1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			recordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[] {});
		} else {
			recordTask.execute(new Void[] {});
		}
	}

	// Receives completion progress, and a non-empty course list replaces the shown data. Local
	// progress is followed, when online, by SynchCPTask on the same records and a copy of courses.
	// Non-local progress with fromType 0 restarts the practice-record sync for courseId,
	// cancelling a running one first.
	@Override
	public void showCP(List<CompleteProgress> cpList, boolean isLocal,
			String courseId, List<Course> tempCourses, int fromType) {
		if (tempCourses != null && tempCourses.size() > 0 && mAdapter != null) {

			courses.clear();
			courses.addAll(tempCourses);
			mAdapter.setVip(isVip);
			mAdapter.notifyDataSetChanged();
		}
		if (isLocal && Utils.isNetworkValid(this)) {
			CompleteProgress cp = new CompleteProgress(orgId, courseId, null);
			SynchCPTask cpTask = new SynchCPTask(this, true, cpList,
					new ArrayList<Course>(courses));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				cpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new CompleteProgress[] { cp });
			} else {
				cpTask.execute(new CompleteProgress[] { cp });
			}
		} else if (!isLocal && fromType == 0) {
			if (recordTask != null
					&& recordTask.getStatus() == AsyncTask.Status.RUNNING) {
				recordTask.cancel(true);
			}
			recordTask = new SynchPracticeRecordTask(getBaseContext(),
					new PracticeRecord(orgId, courseId), true, 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				recordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[] {});
			} else {
				recordTask.execute(new Void[] {});
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
		// Dismisses the activity's HsDialog so it is not left showing after finish.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	// Relies on the cIndex, lIndex and destination set by the caller. It sets the lesson's status
	// to 1, the counterpart of the 0 set by clearBuffer, and stores destination in MyApplication.
	// When lessonView is known it swaps the row indicators, then starts LessonDetailActivity.
	public void showDetail() {
		Course course = courses.get(cIndex);
		Lesson lesson = course.getLessons().get(lIndex);
		courses.get(cIndex).getLessons().get(lIndex).setStatus(1);
		mAdapter.notifyDataSetChanged();
		MyApplication application = (MyApplication) getApplicationContext();
		application.setDestination(destination);
		View downloadProgressView = lessonView == null ? null : lessonView.findViewById(R.id.lesson_progress_download);
		if (downloadProgressView != null) {
			downloadProgressView.setVisibility(View.GONE);
		}
		View downloadPrecView = lessonView == null ? null : lessonView.findViewById(R.id.lesson_progress_prec);
		if (downloadPrecView != null) {
			downloadPrecView.setVisibility(View.VISIBLE);
		}
		Intent intent = new Intent(this,
				LessonDetailActivity.class);
		intent.putExtra("LESSON_DETAIL_DATA_PATH", destination);
		String secondLang = Utils.getSecondLang(this, lesson);
		// The title extra holds the lesson name and, on a second line, the text from
		// Utils.getSecondLang.
		intent.putExtra("LESSON_ITEM_TITLE", lesson.getName() + "\n"
				+ secondLang);
		intent.putExtra("LESSON_FOLDER_NAME", lesson.getOid());
		intent.putExtra("orgId", orgId);
		intent.putExtra("courseId", course.getOid());
		intent.putExtra("lessonName", lesson.getName());
		startActivity(intent);
	}

	// Shows a cancellable dialog and starts GetLessonAttributeTask. Cancelling while no attributes
	// are loaded stops the task and shows the loading layout.
	private void getLessonData() {
		mDialog = new HsDialog(this, R.style.pop_dialog, "", true, false);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (lessonAttrs == null || lessonAttrs.size() == 0) {
					if (getLessonAttrTask != null) {
						getLessonAttrTask.cancel(true);
					}
					mLoadingLin.setVisibility(View.VISIBLE);
				}
			}
		});
		mDialog.show();
		getLessonAttrTask = new GetLessonAttributeTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getLessonAttrTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		} else {
			getLessonAttrTask.execute(new Void[] {});
		}
	}

	// Handles the CONTINUE_FLAG extra once the list has loaded: 0 only dismisses the dialog, 1
	// jumps to the course and lesson in the "course_record" extra, and 2 opens the first lesson of
	// the first course. Other values do nothing.
	private void goLessonDetails() {
		if (courses != null && courses.size() > 0) {
			int flag = getIntent().getIntExtra("CONTINUE_FLAG", 0);
			switch (flag) {
			case 0:
				if (mDialog != null) {
					mDialog.dismiss();
				}
				break;
			case 1:
				UserStudyRecord record = (UserStudyRecord) getIntent()
						.getExtras().getSerializable("course_record");
				String courseId = record.getCourseId();
				String lessonId = record.getLessonId();
				int size = courses.size();
				// The loops do not stop at a match, so if ids repeat, the last match sets cIndex
				// and lIndex. The list scrolls to the matching course row.
				for (int i = 0; i < size; i++) {
					Course course = courses.get(i);
					if (courseId.equals(course.getOid())) {
						mLessonLV.setSelection(i);
						cIndex = i;
						List<Lesson> lessons = course.getLessons();
						int length = lessons.size();
						for (int j = 0; j < length; j++) {
							Lesson lesson = lessons.get(j);
							if (lesson.getOid().equals(lessonId)) {
								lIndex = j;
								goContinue(lesson, courseId);
							}
						}
					}
				}
				break;
			case 2:
				cIndex = 0;
				lIndex = 0;
				Course course = courses.get(0);
				Lesson lesson = course.getLessons().get(0);
				goContinue(lesson, course.getOid());
				break;
			default:
				break;
			}
		}
	}

	// Opens the lesson only when its data is already present and complete; nothing is downloaded
	// here. lessonView is cleared because no row was tapped.
	private void goContinue(Lesson lesson, String courseId) {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		String folder = orgId + File.separator + courseId + File.separator
				+ lesson.getOid();
		destination = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/hsChinese/hsk4/" + folder
				+ File.separator;
		File directory = new File(destination);
		lessonView = null;
		if (directory.exists() && !Utils.needDownload(directory.list())) {
			showDetail();
		}
	}

}
