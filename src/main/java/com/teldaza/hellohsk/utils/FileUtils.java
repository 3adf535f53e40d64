package com.teldaza.hellohsk.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	/** An empty .nomedia file keeps the folder's media out of the gallery. */
	public void createNoMediaFile(String dir) {
		try {
			new File(dir, ".nomedia").createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
