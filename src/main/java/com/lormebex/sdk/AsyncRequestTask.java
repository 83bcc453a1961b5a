package com.lormebex.sdk;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lormebex.sdk.http.ApiResponse;
import com.lormebex.sdk.notify.ResourceUtils;

/**
 * A request to the server; unless silent, a progress dialog shows while it runs. Subclasses that
 * override onPostExecute call super.onPostExecute to close it.
 */
public abstract class AsyncRequestTask extends NetAsyncTask<Void, Void, ApiResponse> {

	private final Activity activity;
	private final boolean silent;
	private ProgressDialog progressDialog;

	public AsyncRequestTask(Activity activity) {
		this(activity, false);
	}

	public AsyncRequestTask(Activity activity, boolean silent) {
		super(activity);
		this.activity = activity;
		this.silent = silent;
	}

	@Override
	protected void onPreExecute() {
		if (!silent && !activity.isFinishing()) {
			progressDialog = ProgressDialog.show(activity, "", ResourceUtils.getString(activity, "loading"));
		}
	}

	@Override
	protected void onPostExecute(ApiResponse response) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
