/*
 * Stand-in for the ad/update service SDK (com.aduwant.ads.sdk): the update check a user starts.
 * It shows the wait dialog while it runs and, with no update server, answers "no update" through
 * the listener.
 */
package com.aduwant.ads.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class CheckUpdateTask extends AsyncTask<String, Void, Void> {

	private final Context mContext;
	private final CheckerEventListener mListener;
	private final String mTitle;
	private final String mMessage;
	private ProgressDialog mDialog;

	public CheckUpdateTask(Context context, CheckerEventListener listener, String title, String msg) {
		mContext = context;
		mListener = listener;
		mTitle = title;
		mMessage = msg;
	}

	@Override
	protected void onPreExecute() {
		mDialog = ProgressDialog.show(mContext, mTitle, mMessage, true);
	}

	@Override
	protected Void doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		mDialog.dismiss();
		mListener.noUpdateNotification();
	}
}
