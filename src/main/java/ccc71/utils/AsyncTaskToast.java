/*
 * Shows short toasts through a task's progress channel. showToast publishes the message, and
 * onProgressUpdate displays its first element with the application context taken in the
 * constructor. The background step does nothing.
 */
package ccc71.utils;

import android.content.Context;
import android.widget.Toast;

import ccc71.utils.android.ccc71_task;

public class AsyncTaskToast extends ccc71_task<Void, String, Void> {

		Context context;
		public AsyncTaskToast(Context this_ctx) {
			super();
			context = this_ctx.getApplicationContext();
		}

		public void showToast(String message)
		{
			this.publishProgress(message);
		}
		
		protected void onProgressUpdate(String... message) {
			Toast.makeText(context, message[0], Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}
	}
