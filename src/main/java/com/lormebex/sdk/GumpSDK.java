/*
 * Provides the SDK's static entry points and the static state shared with its activities. init
 * stores the app ids, starts PushService, loads cached tokens and fetches server parameters in the
 * background, reporting the outcome through InitializeCallback. start either shows the daily
 * exchange window or opens ContainerActivity with the stored login type. ExchangeWindow calls
 * start again when it closes. logout clears the stored login type and signs out of the last
 * provider. pay and iap open PaymentActivity with a static callback, and checkRisk asks the server
 * whether content should be displayed.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lib.image.cache.download.ImageDownloader;
import com.lormebex.sdk.UrlConfig.ParamKeys;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.callback.ResultCallback;
import com.lormebex.sdk.http.ApiHeaders;
import com.lormebex.sdk.http.ApiResponse;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.Logger;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.EmptyAccessToken;
import com.lormebex.sdk.passport.google.GoogleLogin;
import com.lormebex.sdk.passport.line.LineLoginHandler;
import com.lormebex.sdk.passport.fb.FBLoginHandler;
import com.lormebex.sdk.passport.wechat.WechatAccessToken;
import com.lormebex.sdk.parser.LoginResponseParser;

import java.io.File;

import org.json.JSONObject;

/**
 * This is the main class of the SDK, this is where the SDK is initialized and started.
 * 
 * 
 */
public class GumpSDK {
	private static final String TAG = "GumpSDK";
	/**
	 * The version name of this SDK.
	 */
	public static final String VERSION_NAME = "4.3.4";

	/**
	 * The version code of this SDK.
	 */
	public static final int VERSION_CODE = 45;

	/**
	 * Result codes passed to InitializeCallback.initComplete, of which init itself reports only OK
	 * and ERR_FETCH_INIT_PARAMS.
	 */
	public static final class CODE {
		public static final int OK = 0;
		public static final int ERR_FETCH_INIT_PARAMS = 130;
		public static final int ERR_LOGIN_FAILED = 100;
		public final static int ERR_LOGIN_CANCELED = 110;
	}

	private static Context appContext;
	/**
	 * Read by ContainerActivity when back cancels the login and by logout here, so it must be set
	 * before either of them runs.
	 */
	public static LoginStateListener userStateListener = null;
	public static PurchaseCallback purchaseCallback = null;
	public static String appId;
	public static String appKey;
	public static String payParam;
	/**
	 * Matches the default passed by the four-argument init.
	 */
	public static String channelId = "1000";
	public static int vkId;
	public static String wechatId;

	private static final SDKSettings settings = new SDKSettings();

	public static void init(final Context context, final String appid,
			final String appKey, final String channelId, final InitializeCallback callback) {
		Logger.info(TAG, "GumpSDK " + VERSION_NAME + " initializing...");
		Logger.info(TAG, "appId=" + appid);
		GumpSDK.appId = appid;
		GumpSDK.appKey = appKey;
		GumpSDK.channelId = channelId;
		// Keeps the application context rather than the caller, so no activity is held by this
		// static field.
		appContext = context.getApplicationContext();
		GumpPreference.getInstance(context).setAppId(appid);
		context.startService(new Intent(context, PushService.class));
		AccessTokenManager.getInstance().loadCachedTokens();
   
		// The request runs off the main thread, and onPostExecute, which calls the callback, runs
		// on the main thread.
		new AsyncTask<Void, Void, ApiResponse>() {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				DefaultRestClient restClient = DefaultRestClient
						.createDefault();
				return restClient.request("/v2/init/sdk.do")
						.addParam(ParamKeys.KEY_APP_ID, appid)
						.addParam(ParamKeys.KEY_APP_KEY, appKey)
                        .addParam("isAndroid",1)
						.execute();
			}
			
			@Override
			protected void onPostExecute(ApiResponse result) {
				JSONObject jsonObject = (JSONObject) result.getResult();
				Logger.debug(TAG, "Init sdk result:"+result.getRawResponse());
				// A null body or any code other than CODE_SUCCESS is reported as
				// ERR_FETCH_INIT_PARAMS, and wechatId and vkId are then left unchanged.
				if(jsonObject!=null && jsonObject.optInt(ParamKeys.KEY_CODE) == LoginResponseParser.CODE_SUCCESS){
					JSONObject dataJObject = jsonObject.optJSONObject("data");
					// Both ids are stored before initComplete is called, so the callback can
					// already read them.
					wechatId = dataJObject.optString("wechatId");
					vkId = dataJObject.optInt("vkId");

					if(callback!=null){
						callback.initComplete(CODE.OK);
					}
				}else{
					if(callback!=null)
						callback.initComplete(CODE.ERR_FETCH_INIT_PARAMS);
				}
				super.onPostExecute(result);
			}
			
		}.execute();
	}

	public static void init(final Context context, final String appid,
			final String appKey, final InitializeCallback callback) {
		init(context, appid, appKey, "1000",callback);
	}

	public static Context getApplicationContext() {
		return appContext;
	}

	/**
	 * Runs on a plain thread and only logs the status code, so a failed request has no effect on
	 * callers.
	 */
	private static void recordActivation(final Context context) {
		new Thread() {

			@Override
			public void run() {
                DefaultRestClient client = DefaultRestClient
                        .create("https://ad.vendor.example");
                client.setHeaders(new ApiHeaders());
                ApiResponse response = client.request("/v1/record_active.do")
                        .addParam("timestamp", System.currentTimeMillis())
                        .addParam("sdk_app_id", appId).addParam("event", "active")
                        .addParam("device_id", DeviceInfo.getDeviceId(context))
                        .addParam("sdk_ver", VERSION_NAME).execute();
                Logger.debug("basepay", "/v1/record_active.do," + response.getStatusCode());
			}

		}.start();
	}

	/**
	 * Get version name of this SDK
	 */
	public static String getVersion() {
		return VERSION_NAME;
	}

	public static SDKSettings getSettings() {
		return settings;
	}

	public static void setUserStateListener(LoginStateListener listener) {
		userStateListener = listener;
	}

	/**
	 * ContainerActivity reads this extra, and -1 makes it show the sign-in screen.
	 */
	private static void openContainer(Activity caller, int actionType) {
		Intent it = new Intent(caller, ContainerActivity.class);
		it.putExtra("action_type", actionType);
		caller.startActivity(it);
	}

	/**
	 * Call this method to start the SDK after
	 * {@link #init(Context, String, String, InitializeCallback)}
	 * 
	 * @param caller
	 *            caller Activity, can be any activity of the game.
	 */
	public static void start(Activity caller) {
		// For example, on first use the stored exchange time is 0, so the exchange is due. Once
		// ExchangeWindow has shown and saved the time, it calls start again, which then opens the
		// container.
		if (GumpPreference.getInstance(caller).isExchangeDue()) {
			showExchange(caller);
		} else {
			openContainer(caller, GumpPreference.getInstance(caller)
					.getLoginType());
		}
	}

	private static void showExchange(final Activity act) {
		new NetAsyncTask<Void, Void, String[]>(act) {

			@Override
			protected String[] doInBackground(Void... params) {
				DefaultRestClient client = DefaultRestClient
						.create("https://ad.vendor.example");
				ApiResponse r = client.request("/v1/pay/appExchange.do")
						.addParam(ParamKeys.KEY_APP_ID, appId).execute();
				try {
					Logger.debug("Acme Exchange", "" + r.getRawResponse());
					JSONObject jsonObject = (JSONObject) r.getResult();
					// Returns the image path and download URL only when the code is success, both
					// URLs are non-empty and the image downloads. A missing "data" or "app" object
					// throws inside the try and ends in null.
					if (jsonObject != null && jsonObject.optInt("code") == LoginResponseParser.CODE_SUCCESS) {
						String downloadUrl=jsonObject.optJSONObject("data")
								.optJSONObject("app")
								.optString("downloadUrl");
						String url = jsonObject.optJSONObject("data")
								.optJSONObject("app").optString("picUrl");
						if (TextUtils.isEmpty(url)||TextUtils.isEmpty(downloadUrl))
							return null;
						File file = ImageDownloader.download(act, url);
						
						String[] urls = new String[2];
						
						urls[0] = file.getAbsolutePath();
						urls[1] = downloadUrl;
					     return urls;
					}

				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(String[] paths) {
				// A null result falls back to the login container, so the caller still reaches
				// login without the banner.
				if (paths != null) {
					// Stored so that ExchangeWindow.onDestroy can resume start on the same
					// activity.
					ExchangeWindow.callerActivity = act;
					Intent it = new Intent(act, ExchangeWindow.class);
					it.putExtra("bitmap", paths[0]);
					it.putExtra("downUrl", paths[1]);
					act.startActivity(it);
				} else {
					int loginType = GumpPreference.getInstance(act)
							.getLoginType();
					openContainer(act, loginType);
				}
				super.onPostExecute(paths);
			}

		}.executeIfNetOk();
	}

	/**
	 * Log out: resets the stored login type, signs out of the last
	 * third-party account and notifies the login state listener.
	 * 
	 * @param caller
	 *            caller Activity, can be any activity of the game.
	 */
	public static void logout(Activity caller) {
		// Resetting to -1 makes the next start show the sign-in screen. The last login type is
		// left as it is and only picks which provider to sign out of.
		GumpPreference.getInstance(caller).setLoginType(-1);
		if (GumpPreference.getInstance(caller).getLastLoginType() == GumpPreference.ACCOUNT_TYPE_FB_WEB) {
			FBLoginHandler.logout(caller);
		} else if (GumpPreference.getInstance(caller).getLastLoginType() == GumpPreference.ACCOUNT_TYPE_GOOGLE) {
			GoogleLogin.logout(caller);
		} else if(GumpPreference.getInstance(caller).getLastLoginType() == GumpPreference.ACCOUNT_TYPE_WECHAT){
            // WeChat is signed out by replacing its current token with an empty WECHAT_TOKEN.
            WechatAccessToken.setCurrent(new EmptyAccessToken(AccessToken.TokenType.WECHAT_TOKEN));
        } else if (GumpPreference.getInstance(caller).getLastLoginType() == GumpPreference.ACCOUNT_TYPE_LINE) {
			LineLoginHandler.logout();
		}
		if (userStateListener != null)
			userStateListener.onLogout();
	}

	/**
	 * Start a payment, keeping an extra pay parameter for it.
	 */
	public static void pay(Activity caller, Bundle info, String param,
			PurchaseCallback callback) {
		// The parameter lives in a static field, set before delegating to the three-argument pay.
		payParam = param;
		pay(caller, info, callback);
	}

	public static void pay(Activity caller, Bundle info,
			PurchaseCallback callback) {

		// Each call replaces the static callback, so only the most recent purchase's callback is
		// kept.
		purchaseCallback = callback;
		int loginType = GumpPreference.getInstance(caller).getLoginType();

		Intent intent = new Intent(caller, PaymentActivity.class);

		// This is the only difference from iap, which sends false.
		intent.putExtra("inflateView", true);
		intent.putExtra(ParamKeys.KEY_PAY_INFO, info);
		caller.startActivity(intent);
	}

	public static void iap(Activity caller, Bundle info,
			PurchaseCallback callback) {
		purchaseCallback = callback;
		Intent it = new Intent(caller, PaymentActivity.class);
		it.putExtra("inflateView", false);
		it.putExtra(ParamKeys.KEY_PAY_INFO, info);
		caller.startActivity(it);
	}

	public static void checkRisk(final Context ctx, final ResultCallback callback) {

		AsyncTask<Void, Void, ApiResponse> checkPublishTask = new AsyncTask<Void, Void, ApiResponse>() {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				DefaultRestClient restClient = DefaultRestClient
						.createDefault();
				try {
					// The host app's version name. If the package is not found, null is returned,
					// and onPostExecute then skips the callback.
					String versionName = ctx.getPackageManager()
							.getPackageInfo(ctx.getPackageName(),
									PackageManager.GET_ACTIVITIES).versionName;
					return restClient
							.request("/content_display_switch.do")
							.addParam(ParamKeys.KEY_APP_ID, GumpSDK.appId)
							.addParam(ParamKeys.KEY_DEVICE_ID, DeviceInfo.getDeviceId(ctx))
							.addParam(ParamKeys.KEY_CHANNEL_ID, channelId)
							.addParam(ParamKeys.KEY_PACKAGE_NAME, ctx.getPackageName())
							.addParam(ParamKeys.KEY_GAME_VER, versionName)
							.addParam(ParamKeys.KEY_OS, Build.VERSION.RELEASE + "/"+Build.MODEL)
							.addParam(ParamKeys.KEY_FROM, "android")
							.execute();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				super.onPostExecute(result);
				// The callback runs only for a JSON object response. A missing or non-boolean
				// "data" value gives false.
				if (result != null && result.getResult() instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) result.getResult();
					Logger.debug(TAG, "/content_display_switch.do==>"+jsonObject.toString());
					boolean isDisplay = jsonObject.optBoolean("data", false);
					if (callback != null)
						callback.onResult(isDisplay);
				}
			}

		};
		checkPublishTask.execute();
	}
}
