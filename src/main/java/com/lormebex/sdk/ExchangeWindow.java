/*
 * Shows a promotional banner loaded from a local image file and, when it is tapped, opens a
 * download link with the device id appended. It records the time it was shown, which keeps
 * GumpPreference.isExchangeDue false for the next 24 hours. When the window is finally destroyed
 * it calls GumpSDK.start again on the activity that launched it, so the login flow continues.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.ResourceUtils;

public class ExchangeWindow extends Activity {

	private ImageView bannerView;
	private ImageView closeView;

	/**
	 * Set by GumpSDK.showExchange just before this activity starts, and cleared here once start
	 * has been resumed.
	 */
	public static Activity callerActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtils.getLayoutId(getApplicationContext(),
				"ex_win"));

		bannerView = (ImageView) findViewById(ResourceUtils.getViewId(
				getApplicationContext(), "web"));
		closeView = (ImageView) findViewById(ResourceUtils.getViewId(
				getApplicationContext(), "close"));

		Intent intent = getIntent();
		String path = intent.getStringExtra("bitmap");
		final String downUrl = intent.getStringExtra("downUrl");
		// BitmapFactory.decodeFile returns null for an unreadable path, which leaves the banner
		// empty rather than crashing.
		bannerView.setImageBitmap(BitmapFactory.decodeFile(path));
		bannerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				// The device id is joined with "&", so downUrl is expected to already carry a
				// query string. For example, "…?a=1" becomes "…?a=1&deviceId=X".
				intent.setData(Uri.parse(downUrl+"&deviceId="+DeviceInfo.getDeviceId(ExchangeWindow.this)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});
		closeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Written on every creation, including recreation, so a repeated GumpSDK.start within the
		// next 24 hours skips the exchange.
		GumpPreference.getInstance(this)
				.setExchangeTime(System.currentTimeMillis());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Rotation destroys and recreates the activity, and the isChangingConfigurations check
		// stops that from restarting the SDK. Because the show time is already saved, the start
		// call opens the login container instead of this window again.
		if (callerActivity != null && !isChangingConfigurations()) {
			GumpSDK.start(callerActivity);
			callerActivity = null;
		}
	}
}
