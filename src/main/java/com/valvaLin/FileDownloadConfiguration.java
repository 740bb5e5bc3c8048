package com.valvaLin;

import android.os.Environment;

/** Whether the audio cache, which lives on the external storage, may download and delete files. */
public class FileDownloadConfiguration {
	public static boolean isAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
