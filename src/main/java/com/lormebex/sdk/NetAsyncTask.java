package com.lormebex.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lormebex.sdk.notify.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * An AsyncTask of an activity that runs only while the device is online.
 */
public abstract class NetAsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

	private static final String TAG = "NetAsyncTask";

	public static final Executor threadPool = Executors.newCachedThreadPool();

	private final Activity activity;

	public NetAsyncTask(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Runs the task on the thread pool when a network is connected; otherwise it does not run.
	 */
	@SuppressWarnings("unchecked")
	public void executeIfNetOk() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			// no parameters: subclasses take none, whatever their Params type
			executeOnExecutor(threadPool, (Params[]) null);
		} else {
			Logger.warn(TAG, "No network, the task is not run.");
		}
	}
}
