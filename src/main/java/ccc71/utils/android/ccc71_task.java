package ccc71.utils.android;

import android.os.AsyncTask;

/**
 * The project's task base: the background part runs off the UI thread, progress and the result
 * come back on it. execute() runs tasks one after another; executeUI() runs one beside them and
 * hands the task back, so a view can keep it and cancel it.
 */
public abstract class ccc71_task<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final ccc71_task<Params, Progress, Result> executeUI(Params... params) {
		// THREAD_POOL_EXECUTOR runs this task beside the serial queue that execute() uses, so
		// tasks waiting there cannot hold it up.
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		return this;
	}
}
