/*
 * Deletes the given paths on a worker thread and reports one combined flag to the optional
 * callback on the main thread.
 */
package com.valvaLin;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the callback whether all are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleteFinished(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File f = new File(path);
			// An already absent path counts as deleted; one failure turns the flag false, yet the
			// later paths are still tried.
			success &= f.delete() || !f.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null)
			callback.onDeleteFinished(success);
	}
}
