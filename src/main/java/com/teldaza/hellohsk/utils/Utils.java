/*
 * Stateless helpers shared by the tasks and readers. The uid comes from the same preferences file
 * that UserInfoUtil uses. needDownload decides lesson status for XmlDataReader. Thread parsing
 * relies on the capitalised-key Gson from HttpUtils_2.
 */
package com.teldaza.hellohsk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.reflect.TypeToken;
import com.teldaza.hellohsk.pojo.Lesson;
import com.teldaza.hellohsk.pojo.ReplyContent;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {
	public static final int GROUP_SIZE = 20;

	public static String getUid(Context context) {
		// Returns an empty string when no uid has been stored.
		return context.getSharedPreferences(UserInfoUtil.PREFS, Context.MODE_PRIVATE)
				.getString("uid", "");
	}

	public static boolean isNetworkValid(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network at all.
		return info != null && info.isConnected();
	}

	/** A lesson folder needs downloading unless its listing holds practice.xml. */
	public static boolean needDownload(String[] files) {
		// File.list returns null for a missing folder, and that case also means the lesson needs
		// downloading.
		return files == null || !Arrays.asList(files).contains("practice.xml");
	}

	public static void recursiveDel(File file) {
		// listFiles returns null for a plain file, which ends the recursion. Children are deleted
		// first because a folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				recursiveDel(child);
			}
		}
		file.delete();
	}

	/** The lesson's name in the learner's language. */
	public static String getSecondLang(Context context, Lesson lesson) {
		return lesson.getEnglishName();
	}

	public static String getTimestamp() {
		// Uses the device's default time zone; Locale.US keeps the digits Western whatever the
		// device language.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int dp2px(float density, int dp) {
		// Adding 0.5 before truncating rounds positive values to nearest: 3 dp at density 1.5 is
		// 4.5, plus 0.5 is 5.0, giving 5 px.
		return (int) (dp * density + 0.5f);
	}

	public static int sp2px(float density, float sp) {
		return (int) (sp * density + 0.5f);
	}

	/** Topics are grouped by 20: 47 topics make 3 groups. */
	public static int getGroupCount(int count) {
		// Ceiling division: 40 topics give 59 / 20 = 2 groups, 41 give 60 / 20 = 3, and 0 give 0.
		return (count + GROUP_SIZE - 1) / GROUP_SIZE;
	}

	/** Parses a thread: a JSON array of {"Uid","Content","Time"}. */
	public static List<ReplyContent> getReplyContents(String contents) {
		// The anonymous TypeToken subclass keeps the List element type for Gson, which erasure
		// would otherwise lose.
		return HttpUtils_2.GSON.fromJson(contents, new TypeToken<List<ReplyContent>>() {
		}.getType());
	}

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String encryptMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x pads every byte to two digits, so each MD5 digest becomes 32 characters; a
				// negative byte prints as its unsigned value.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// Java platforms must provide MD5 and UTF-8, so this only wraps failures the platform
			// shouldn't produce.
			throw new IllegalStateException(e);
		}
	}
}
