/*
 * Sends a Facebook token to the server's /facebook2/checklogin.do endpoint on a background
 * AsyncTask and turns the reply into a login. login starts a new task only when none is running.
 * AsyncTask then calls onPreExecute, doInBackground (checkToken) and onPostExecute (onCheckResult)
 * in that order. On success it updates the login preferences, GumpSDK.payParam and the user state
 * listener, and the callback gets 0. On failure logout stores an empty FB token and clears
 * Facebook cookies, and the callback gets -1.
 */
package com.lormebex.sdk.passport.fb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.UrlConfig;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.LoginResult;
import com.lormebex.sdk.http.ApiRequest;
import com.lormebex.sdk.http.ApiResponse;
import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.Logger;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.parser.LoginResponseParser;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.EmptyAccessToken;
import com.lormebex.sdk.passport.LoginCallback;
import com.lormebex.sdk.web.CookiesUtility;

import org.json.JSONObject;

/**
 * 向服务器校验FB登录token
 */

public class FBLoginHandler {
    private static final String LOG_TAG = "FBLoginHandler";
    private static final String TAG = "FBLoginHandler";
    /**
     * Holds only the latest task, which is checked to refuse a second login while it is RUNNING; a
     * PENDING or FINISHED task does not block a new one.
     */
    private CheckFBLoginTask task = null;

    private Activity activity;

    public FBLoginHandler(Activity activity) {
        this.activity = activity;
    }

    public void login(String token, LoginCallback callback) {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            // The refused request is only logged, so its callback is never called.
            Logger.warn(TAG, "FB login result is being uploaded,the task is duplicated.");
        } else {
            // A fresh task is built each time because an AsyncTask instance can be executed only
            // once.
            task = new CheckFBLoginTask(activity, token, callback);
            task.execute();
        }
    }

    /**
     * Static so the task's failure path can call it; cookies are cleared through the application
     * context rather than the activity.
     */
    public static void logout(Activity activity) {
        FBAccessToken.setCurrentAccessToken(new EmptyAccessToken(AccessToken.TokenType.FB_TOKEN));
        CookiesUtility.clearFacebookCookies(activity.getApplicationContext());
    }

    public class CheckFBLoginTask extends AsyncTask<Void, Void, ApiResponse> {

        ProgressDialog progressDialog;

        /**
         * Nothing here sets this to true, so onPreExecute shows no dialog and progressDialog stays
         * null.
         */
        private boolean showProgress = false;
        private Activity activity;
        private String token;
        private LoginCallback callback;

        /**
         * These fields are read by checkToken on the worker thread and by onCheckResult on the UI
         * thread.
         */
        public CheckFBLoginTask(Activity activity, String token, LoginCallback callback) {
            this.token = token;
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!activity.isFinishing() && showProgress) {
                progressDialog = ProgressDialog.show(activity, "", ResourceUtils.getString(activity, "loading"));
            }
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return checkToken(params);
        }

        @Override
        protected void onPostExecute(ApiResponse loginResponse) {
            onCheckResult(loginResponse);
        }

        /**
         * Runs on the UI thread. On success the preferences store ACCOUNT_TYPE_FB_WEB, while the
         * listener receives ACCOUNT_TYPE_FB. Result 0 is reported only when a user is parsed.
         */
        protected void onCheckResult(ApiResponse response) {

            // The dialog is dismissed before branching so it closes on both success and failure.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if (response != null) {
                Logger.debug(TAG, "/facebook2/checklogin.do response:" + response.getRawResponse());
                // The result is cast to JSONObject; a null LoginResult falls through to the
                // failure path below.
                LoginResult loginResult = LoginResponseParser.parseUser((JSONObject) response.getResult());
                if (loginResult != null) {
                    GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
                    GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
                    GumpPreference.getInstance(activity).setQuickUname(loginResult.username);
                    // The server uid becomes the SDK-wide payParam.
                    GumpSDK.payParam = loginResult.uid;
                    if (GumpSDK.userStateListener != null) {
                        GumpUser gumpUser = new GumpUser();
                        gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_FB);
                        gumpUser.setSessionKey(loginResult.sessionKey);
                        gumpUser.setUid(loginResult.uid);
                        GumpSDK.userStateListener.onLoginSuccess(gumpUser);
                    }
                    Logger.warn(TAG, "activity is " + (activity == null ? "" : "not ") + "null");
                    if (callback != null) {
                        callback.onResult(0);
                    }
                    // Returning here skips the logout and the -1 report below.
                    return;
                }
            }
            // Reached when the response is null, including when checkToken found no device id, or
            // when no user could be parsed.
            FBLoginHandler.logout(activity);
            if (callback != null) {
                callback.onResult(-1);
            }
            super.onPostExecute(response);

        }

        protected ApiResponse checkToken(Void... voids) {
            ApiRequest request = DefaultRestClient.createDefault();
            // Without a device id no request is made; the null return makes onCheckResult log the
            // user out and report -1.
            String device = DeviceInfo.getDeviceId(activity);
            if (TextUtils.isEmpty(device)) {
                return null;
            }
            // The Facebook token is sent under the parameter name "token" along with the device,
            // app and channel identifiers.
            return request.request("/facebook2/checklogin.do")
                    .addParam(UrlConfig.ParamKeys.KEY_DEVICE_ID, device)
                    .addParam(UrlConfig.ParamKeys.KEY_APP_ID, GumpSDK.appId)
                    .addParam(UrlConfig.ParamKeys.KEY_APP_KEY, GumpSDK.appKey)
                    .addParam(UrlConfig.ParamKeys.KEY_FROM, "android")
                    .addParam(UrlConfig.ParamKeys.KEY_CHANNEL_ID, GumpSDK.channelId)
                    .addParam("token", token)
                    .execute();
        }
    }
}
