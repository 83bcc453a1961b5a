/*
 * Signs a user in with WeChat. When a stored token has not expired, login posts it with the open
 * id to /wechat/checkLogin.do in WechatTokenLoginTask. On a parsed user, the task saves the WeChat
 * login in GumpPreference, sets GumpSDK.payParam, notifies GumpSDK.userStateListener and finishes
 * the activity. Without a usable token, login sends an authorization request to the WeChat app and
 * finishes the current activity; this class does not handle the reply. init must run first,
 * because it creates the IWXAPI that login and isInstallWX use.
 */
package com.lormebex.sdk.bridge.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.UrlConfig;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.LoginResult;
import com.lormebex.sdk.bridge.LoginBridge;
import com.lormebex.sdk.http.ApiRequest;
import com.lormebex.sdk.http.ApiResponse;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.Logger;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.parser.LoginResponseParser;
import com.lormebex.sdk.passport.wechat.WechatAccessToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WechatBridgeImpl implements LoginBridge {

    private static final String TAG = "WechatBridgeImpl";
    /**
     * Set by init and refreshContext; new login tasks use it as their activity, and it is finished
     * after an authorization request.
     */
    private Activity context;
    private WechatTokenLoginTask loginTask;
    private IWXAPI api;

    @Override
    public void init(Activity context) {
        this.context = context;
        // Both this call and registerApp use GumpSDK.wechatId, so that value must be set before
        // init.
        api = WXAPIFactory.createWXAPI(this.context.getApplicationContext(), GumpSDK.wechatId, true);
        api.registerApp(GumpSDK.wechatId);
    }

    @Override
    public void refreshContext(Activity context) {
        this.context = context;
    }

    @Override
    public void login(boolean showProgress) {
        WechatAccessToken token = WechatAccessToken.getCurrent();
        if (token == null || token.isExpired()) {
            // Requests the snsapi_userinfo scope with the state "wechat", which the authorization
            // reply can carry back for checking.
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat";
            api.sendReq(req);
            // The activity is finished right after the request is sent; a null context simply
            // skips this step.
            if (context != null) {
                context.finish();
            }
        } else {
            // The token's getToken() and getOpenId() values become the token and openId parameters
            // of the backend request.
            loginTask = new WechatTokenLoginTask(context, token.getToken(), token.getOpenId(), showProgress);
            loginTask.execute();
        }
    }

    @Override
    public boolean isInstallWX() {
        // Needs init first, because api stays null until init runs.
        return api.isWXAppInstalled();
    }

    /**
     * Like any AsyncTask, an instance can run only once, so login creates a new one each time it
     * has a valid token.
     */
    class WechatTokenLoginTask extends AsyncTask<Void, Void, ApiResponse> {
        private String token;
        private String openId;
        private boolean showProgress;
        private Activity activity;
        ProgressDialog pd;

        public WechatTokenLoginTask(Activity activity, String token, String openId, boolean showProgress) {
            this.token = token;
            this.openId = openId;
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
            // A null response, for example from a missing device id, or an unparsed user falls
            // through with nothing saved and the activity left open.
            if (null != apiResponse) {
                Logger.debug(TAG, "/wechat/checkLogin.do response:" + apiResponse.getRawResponse());
                LoginResult result = LoginResponseParser.parseUser((JSONObject) apiResponse.getResult());
                if (result != null) {
                    GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_WECHAT);
                    GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_WECHAT);
                    GumpPreference.getInstance(activity).setQuickUname(result.username);
                    GumpSDK.payParam = result.uid;
                    if (GumpSDK.userStateListener != null) {
                        GumpUser user = new GumpUser();
                        user.setAccountType(GumpPreference.ACCOUNT_TYPE_WECHAT);
                        user.setSessionKey(result.sessionKey);
                        user.setUid(result.uid);
                        GumpSDK.userStateListener.onLoginSuccess(user);
                    }
                    if (activity != null) {
                        activity.finish();
                    }
                    return;
                }
            }
            super.onPostExecute(apiResponse);
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ApiRequest apiRequest = DefaultRestClient.createDefault();
            String deviceId = DeviceInfo.getDeviceId(activity);
            // Without a device id no request is sent, and onPostExecute then receives null and
            // does nothing.
            if (TextUtils.isEmpty(deviceId)) {
                return null;
            }
            return apiRequest.request("/wechat/checkLogin.do").addParam(UrlConfig.ParamKeys.KEY_DEVICE_ID, deviceId).addParam(UrlConfig.ParamKeys.KEY_APP_ID, GumpSDK.appId).addParam(UrlConfig.ParamKeys.KEY_APP_KEY, GumpSDK.appKey).addParam(UrlConfig.ParamKeys.KEY_FROM, "android").addParam(UrlConfig.ParamKeys.KEY_CHANNEL_ID, GumpSDK.channelId)
                    .addParam("token",token).addParam("openId",openId).execute();
        }
    }

}
