package com.valvaLin;

import android.os.AsyncTask;

/**
 * A lookup of a track's info that runs in the background; a screen keeps it to cancel it. A task
 * tells its listener on the main thread, and not at all once cancelled.
 */
public abstract class LoaderTask<P, R> extends AsyncTask<P, Void, R> {
}
