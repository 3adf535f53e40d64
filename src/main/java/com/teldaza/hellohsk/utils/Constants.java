package com.teldaza.hellohsk.utils;

import com.teldaza.hellohsk.pojo.PracticeRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Constants {
	/** The app server's address, ending in "/". Tests and the start point it at the stand-in. */
	public static String SERVER_URL = "https://www.learning-app.example/";
	/** Practice records not yet uploaded. */
	public static final List<PracticeRecord> PRACTICE_RECORDS = Collections
			.synchronizedList(new ArrayList<PracticeRecord>());
	public static final List<String> SEARCH_RECORDS = new ArrayList<String>();
	/** The chosen slide-menu item; R.id.slide_menu_listening plays each page's audio. */
	public static int CUR_SLIDE_MENU_ID = 0;
	/** Pause between two audio files, in ms. */
	public static final long PAUSE_TIME_MEDIUM = 1500;
}
