/*
 * Checks a LINE token against /line/check/access_token.do on a background AsyncTask. When the
 * local token has expired, the refresh token is sent instead of the access token. A LINE token
 * found in the reply replaces the stored one. A parsed user completes the login and the callback
 * gets 0; otherwise the stored token is replaced by an empty LINE token and the callback gets -1.
 * Only one task runs at a time per handler.
 */
package com.lormebex.sdk.passport.line;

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

import org.json.JSONObject;

/**
 * 向服务器校验LINE登录token
 */

public class LineLoginHandler {
    private static final String TAG = "LineLoginHandler";
    private Activity activity;
    /**
     * The latest task, kept so a login is refused while it is RUNNING.
     */
    private CheckLineTokenTask task;

    public LineLoginHandler(Activity activity) {
        this.activity = activity;
    }

    public void login(LineAccessToken accessToken, LoginCallback callback) {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            // A refused request is only logged; its callback is never called.
            Logger.warn(TAG, "LINE login result is being uploaded,the task is duplicated.");
        } else {
            task = new CheckLineTokenTask(activity, accessToken, callback);
            task.execute();
        }
    }

    /**
     * Only the stored LINE token is replaced with an empty one; no cookies are cleared here.
     */
    public static void logout() {
        LineAccessToken.setCurrent(new EmptyAccessToken(AccessToken.TokenType.LINE_TOKEN));
    }

    public class CheckLineTokenTask extends AsyncTask<Void, Void, ApiResponse> {

        ProgressDialog progressDialog;

        /**
         * Never set to true here, so no progress dialog is shown.
         */
        private boolean showProgress = false;
        private Activity activity;
        private String accessToken;
        private String lineUserId;
        private String refreshToken;
        private LoginCallback callback;
        private boolean expired = false;

        /**
         * The token's values are copied now, and expired is computed here, so the choice between
         * refresh and access token is fixed when login is called, not when the request runs.
         */
        public CheckLineTokenTask(Activity activity, LineAccessToken accessToken, LoginCallback callback) {
            this.accessToken = accessToken.getToken();
            this.lineUserId = accessToken.getUserId();
            this.refreshToken = accessToken.getRefreshToken();
            this.activity = activity;
            this.callback = callback;
            expired=accessToken.isExpired();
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
         * Runs on the UI thread. A token parsed from the response is saved first. If no user is
         * parsed, the logout below replaces it with an empty token. Success records ACCOUNT_TYPE_LINE
         * and reports 0. Every other path, including a null response, reports -1.
         */
        protected void onCheckResult(ApiResponse response) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if (response != null) {
                Logger.debug(TAG, "/line/check/access_token.do response:" + response.getRawResponse());
                JSONObject json = (JSONObject) response.getResult();
                LoginResult loginResult = LoginResponseParser.parseUser(json);
                // parseLineToken reads the same JSON as parseUser; a null result leaves the stored
                // token unchanged.
                LineAccessToken currentToken=LoginResponseParser.parseLineToken(json);
                if(currentToken!=null){
                    LineAccessToken.setCurrent(currentToken);
                }
                if (loginResult != null) {
                    GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
                    GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
                    GumpPreference.getInstance(activity).setQuickUname(loginResult.username);
                    // The server uid becomes the SDK-wide payParam.
                    GumpSDK.payParam = loginResult.uid;
                    if (GumpSDK.userStateListener != null) {
                        GumpUser gumpUser = new GumpUser();
                        gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_LINE);
                        gumpUser.setSessionKey(loginResult.sessionKey);
                        gumpUser.setUid(loginResult.uid);
                        GumpSDK.userStateListener.onLoginSuccess(gumpUser);
                    }
                    Logger.warn(TAG, "activity is " + (activity == null ? "" : "not ") + "null");
                    if (callback != null) {
                        callback.onResult(0);
                    }
                    // Returning skips the logout and the -1 report below.
                    return;
                }
            }
            LineLoginHandler.logout();
            if (callback != null) {
                callback.onResult(-1);
            }
            super.onPostExecute(response);

        }

        protected ApiResponse checkToken(Void... voids) {

            ApiRequest request = DefaultRestClient.createDefault();
            String device = DeviceInfo.getDeviceId(activity);
            // Without a device id no request is made, and the null return leads onCheckResult to
            // log out and report -1.
            if (TextUtils.isEmpty(device)) {
                return null;
            }
            // The builder's return values are not kept; the params added later and execute are
            // called on request itself.
            request.request("/line/check/access_token.do")
                    .addParam(UrlConfig.ParamKeys.KEY_DEVICE_ID, device)
                    .addParam(UrlConfig.ParamKeys.KEY_APP_ID, GumpSDK.appId)
                    .addParam(UrlConfig.ParamKeys.KEY_APP_KEY, GumpSDK.appKey)
                    .addParam(UrlConfig.ParamKeys.KEY_FROM, "android")
                    .addParam(UrlConfig.ParamKeys.KEY_CHANNEL_ID, GumpSDK.channelId)
                    .addParam("lineUserId",lineUserId);

            // token过期时用refreshToken校验
            if(expired){
                // Exactly one of refreshToken or accessToken is sent, while lineUserId is sent in
                // both cases.
                request.addParam("refreshToken",refreshToken);
            }else{
                request.addParam("accessToken", accessToken);
            }
            return request.execute();
        }
    }
}
