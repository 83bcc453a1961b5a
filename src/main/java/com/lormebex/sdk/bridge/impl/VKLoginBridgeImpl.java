/*
 * Signs a user in with VK and exchanges the VK access token for a backend session. init configures
 * the VK SDK and wakes its session. login starts VK's own sign-in when there is no usable token,
 * or otherwise runs VKLoginTask with the stored token; handleActivityResult starts the same task
 * when sign-in returns a token. The task posts the token and VK user id to /v1/sdk/vk_login.do. On
 * a parsed user it saves the login in GumpPreference, sets GumpSDK.payParam, notifies
 * GumpSDK.userStateListener and finishes the activity given by refreshContext.
 */
package com.lormebex.sdk.bridge.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.UrlConfig;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.LoginResult;
import com.lormebex.sdk.bridge.ActivityLoginBridge;
import com.lormebex.sdk.http.ApiRequest;
import com.lormebex.sdk.http.ApiResponse;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.Logger;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.parser.LoginResponseParser;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class VKLoginBridgeImpl implements ActivityLoginBridge {

    private static final String TAG = "VKLoginBridgeImpl";
    /**
     * Set only by refreshContext; both places that start a task pass it to VKLoginTask for the
     * dialog, preferences and finish.
     */
    private Activity context;
    /**
     * One-shot switch read by VKLoginTask: while it is true, a result from a task without a
     * progress dialog is dropped and the flag is reset.
     */
    private boolean interruptAutoLogin = false;
    /**
     * Holds the most recent task so handleActivityResult can refuse to start a second one while it
     * runs.
     */
    private VKLoginTask vkLoginTask;


    @Override
    public void init(Activity context) {
        // Set VKSdk's private app id, API version and login state via reflection
        try {
            Field sIdField = VKSdk.class.getDeclaredField("sCurrentAppId");
            sIdField.setAccessible(true);
            sIdField.set(VKSdk.class,GumpSDK.vkId);

            Field sApiVerField = VKSdk.class.getDeclaredField("sCurrentApiVersion");
            sApiVerField.setAccessible(true);
            sApiVerField.set(VKSdk.class,"5.21");

            Field sCurrentLoginState = VKSdk.class.getDeclaredField("sCurrentLoginState");
            sCurrentLoginState.setAccessible(true);
            sCurrentLoginState.set(VKSdk.class,VKSdk.LoginState.Unknown);

            // Runs only when all three fields were set, because any reflection exception skips to
            // a catch that just prints the trace and init returns normally.
            VKSdk.wakeUpSession(context.getApplicationContext());

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refreshContext(Activity context) {
        this.context = context;
    }

    @Override
    public void login(Fragment fragment,boolean showProgress) {
        VKAccessToken token = VKAccessToken.currentToken();
        if (token == null || token.isExpired()) {
            VKSdk.login(fragment.getActivity(),new String[] {"nohttps","friends","wall","photos","messages","docs"});
        } else {
            // Uses the activity from refreshContext, not the fragment's activity.
            vkLoginTask = new VKLoginTask(context,token.accessToken,token.userId,showProgress);
            vkLoginTask.execute();
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns what VKSdk.onActivityResult returns, so the caller learns whether VK handled
        // this result.
        return VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                String accessToken = res.accessToken;
                String userId = res.userId;
                // Prevents a second upload while one is running; the new token is only logged, not
                // sent.
                if (vkLoginTask != null && vkLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Logger.warn(TAG, "VK login result is being uploaded.The task is duplicated.");
                } else {
                    // Always shows progress, so this result is applied even when
                    // interruptAutoLogin is true.
                    vkLoginTask = new VKLoginTask(context,accessToken,userId,true);
                    vkLoginTask.execute();
                }
            }

            @Override
            public void onError(VKError error) {
                Logger.error(TAG, "Vk login error:"+error.errorMessage);
            }
        });
    }
    class VKLoginTask extends AsyncTask<Void, Void, ApiResponse> {
        private String token;
        private String uid;
        private boolean showProgress;
        private Activity activity;
        ProgressDialog pd;
        public VKLoginTask(Activity activity,String token, String uid,boolean showProgress) {
            this.token = token;
            this.uid = uid;
            this.activity = activity;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                pd = ProgressDialog.show(activity, "", ResourceUtils.getString(activity, "loading"));
            }
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            if (pd != null && pd.isShowing()) {
                pd.cancel();
            }
            if (null != apiResponse) {
                Logger.debug(TAG, "/v1/sdk/vk_login.do response:" + apiResponse.getRawResponse());
                LoginResult result = LoginResponseParser.parseUser((JSONObject) apiResponse.getResult());
                if (result != null) {
                    // Example: after interruptAutoLogin(true), a task started by login(fragment,
                    // false) with a valid token reaches the else branch, saves nothing, and clears
                    // the flag so the next result is applied.
                    if (showProgress || !interruptAutoLogin) {
                        GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_VK);
                        GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_VK);
                        GumpPreference.getInstance(activity).setQuickUname(result.username);
                        GumpSDK.payParam = result.uid;
                        if (GumpSDK.userStateListener != null) {
                            GumpUser user = new GumpUser();
                            user.setAccountType(GumpPreference.ACCOUNT_TYPE_VK);
                            user.setSessionKey(result.sessionKey);
                            user.setUid(result.uid);
                            GumpSDK.userStateListener.onLoginSuccess(user);
                        }
                        if (activity != null) {
                            activity.finish();
                        }
                    } else {
                        Logger.debug(TAG, "VK task interrupt");
                        interruptAutoLogin = false;
                    }
                    // Returns before the logout below, whether the result was applied or dropped.
                    return;
                }
            }
            // Reached when there is no response, for example because the device id was empty, or
            // when no user could be parsed; in both cases the task logs out of the VK SDK.
            VKSdk.logout();
            super.onPostExecute(apiResponse);
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ApiRequest apiRequest = DefaultRestClient.createDefault();
            String deviceId = DeviceInfo.getDeviceId(activity);
            // Without a device id no request is sent, and the null result makes onPostExecute log
            // out of VK.
            if (TextUtils.isEmpty(deviceId)) {
                return null;
            }
            return apiRequest.request("/v1/sdk/vk_login.do").addParam(UrlConfig.ParamKeys.KEY_DEVICE_ID, deviceId).addParam(UrlConfig.ParamKeys.KEY_APP_ID, GumpSDK.appId).addParam(UrlConfig.ParamKeys.KEY_APP_KEY, GumpSDK.appKey).addParam(UrlConfig.ParamKeys.KEY_FROM, "android").addParam(UrlConfig.ParamKeys.KEY_CHANNEL_ID, GumpSDK.channelId)
                    .addParam("token",token).addParam("vkId",uid).execute();
        }
    }

    @Override
    public void interruptAutoLogin(boolean interrupt) {
        this.interruptAutoLogin = interrupt;
    }


}
