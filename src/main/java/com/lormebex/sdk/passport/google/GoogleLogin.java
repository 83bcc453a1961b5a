/*
 * Checks a Google login token with the server on a background task. When the server accepts it,
 * the task records Google as the login type, saves the user name and uid, notifies the SDK's user
 * state listener and then reports 0. A missing device id, a null response or a refusal clears the
 * stored Google token and reports -1.
 */
package com.lormebex.sdk.passport.google;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.UrlConfig;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.LoginResult;
import com.lormebex.sdk.http.ApiResponse;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.Logger;
import com.lormebex.sdk.parser.LoginResponseParser;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.EmptyAccessToken;
import com.lormebex.sdk.passport.LoginCallback;

import org.json.JSONObject;

/**
 * 向服务器校验Google登录token
 */
public class GoogleLogin {
    private static final String TAG = "GoogleLogin";
    private final Activity activity;
    /**
     * Holds the last task started, so that login can tell whether a check is still running.
     */
    private CheckGoogleTokenTask task;

    public GoogleLogin(Activity activity) {
        this.activity = activity;
    }

    /**
     * A second call while a check is running is dropped, and its callback is never invoked.
     */
    public void login(String token, LoginCallback callback) {
        // Only a RUNNING task blocks a new check. A finished task is replaced by a new instance,
        // because an AsyncTask can be executed only once.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            Logger.warn(TAG, "Google token is being checked, the task is duplicated.");
        } else {
            task = new CheckGoogleTokenTask(token, callback);
            task.execute();
        }
    }

    /**
     * Saving an EmptyAccessToken of the Google type clears the stored Google token.
     */
    public static void logout(Activity activity) {
        GoogleAccessToken.setCurrent(new EmptyAccessToken(AccessToken.TokenType.GOOGLE_TOKEN));
    }

    private class CheckGoogleTokenTask extends AsyncTask<Void, Void, ApiResponse> {
        private final String token;
        private final LoginCallback callback;

        CheckGoogleTokenTask(String token, LoginCallback callback) {
            this.token = token;
            this.callback = callback;
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            // Without a device id no request is sent, and the null result sends onPostExecute down
            // its failure path.
            String device = DeviceInfo.getDeviceId(activity);
            if (TextUtils.isEmpty(device)) {
                return null;
            }
            // Runs on the worker thread. The token is sent to the Google check path together with
            // the device id and the app's id, key and channel.
            return DefaultRestClient.createDefault().request(UrlConfig.GOOGLE_CHECK_PATH)
                    .addParam(UrlConfig.ParamKeys.KEY_DEVICE_ID, device)
                    .addParam(UrlConfig.ParamKeys.KEY_APP_ID, GumpSDK.appId)
                    .addParam(UrlConfig.ParamKeys.KEY_APP_KEY, GumpSDK.appKey)
                    .addParam(UrlConfig.ParamKeys.KEY_FROM, "android")
                    .addParam(UrlConfig.ParamKeys.KEY_CHANNEL_ID, GumpSDK.channelId)
                    .addParam("token", token)
                    .execute();
        }

        /**
         * A refused or missing answer drops the token and reports -1.
         */
        @Override
        protected void onPostExecute(ApiResponse response) {
            // A null response skips parsing, and a parser that returns null also counts as a
            // refusal.
            LoginResult loginResult = response == null ? null
                    : LoginResponseParser.parseUser((JSONObject) response.getResult());
            if (loginResult == null) {
                logout(activity);
                if (callback != null) {
                    callback.onResult(-1);
                }
                return;
            }
            // Runs on the main thread after success. The preferences record Google as both the
            // current and the last login type.
            GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
            GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
            GumpPreference.getInstance(activity).setQuickUname(loginResult.username);
            GumpSDK.payParam = loginResult.uid;
            // The listener is told before the callback, so when the callback gets 0 the listener
            // already holds the new session key and uid.
            if (GumpSDK.userStateListener != null) {
                GumpUser gumpUser = new GumpUser();
                gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
                gumpUser.setSessionKey(loginResult.sessionKey);
                gumpUser.setUid(loginResult.uid);
                GumpSDK.userStateListener.onLoginSuccess(gumpUser);
            }
            if (callback != null) {
                callback.onResult(0);
            }
        }
    }
}
