/*
 * Receives results that the WeChat SDK delivers to this activity and turns a successful
 * authorization into an SDK login. A successful response's code goes to AccessTokenTask, which
 * exchanges it with the server for an access token. On success the task stores the token and the
 * WeChat login type and reports the user to userStateListener. Cancels and other errors are
 * reported straight away and the activity finishes. On the success path, finishing waits until the
 * task completes.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lormebex.sdk.UrlConfig.ParamKeys;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.http.ApiRequest;
import com.lormebex.sdk.http.ApiResponse;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.passport.wechat.WechatAccessToken;
import com.lormebex.sdk.parser.LoginResponseParser;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Date;

import org.json.JSONObject;

/**
 * 微信回调界面，用于接收微信sdk返回的结果数据
 */

public class WXCallbackActivity extends Activity implements IWXAPIEventHandler{

    private static final String TAG = "WXCallback";

    private IWXAPI wxApi;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WeChat API object is bound to the app id from GumpSDK.wechatId before the launching
        // intent is handled.
        wxApi = WXAPIFactory.createWXAPI(this,GumpSDK.wechatId, true);
        wxApi.handleIntent(getIntent(),this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent before it is handled.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
      Log.i(TAG, "response code:" + resp.errCode);

		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				// The cast treats every ERR_OK response as an authorization response carrying a
				// code.
				SendAuth.Resp authResp = (SendAuth.Resp) resp;
	            //授权成功
				new AccessTokenTask(this,authResp.code).execute();
                // Returning skips finish so the activity stays open; the task finishes it once the
                // exchange completes.
                return;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (GumpSDK.userStateListener != null) {
                    GumpSDK.userStateListener.onLoginCanceled();
                }
	            //用户取消
	            break;
	        default:
	        	if (GumpSDK.userStateListener != null) {
	                GumpSDK.userStateListener.onLoginFailed(resp.errCode, resp.errStr);
	            }
				//其他错误
				break;
        }
        finish();
    }

    /**
     * A non-static inner class, so onPostExecute can call the outer activity's finish.
     */
    class AccessTokenTask extends AsyncTask<Void,Void, ApiResponse> {

        private Activity activity;
        private ProgressDialog progressDialog;
        private String code;

        public AccessTokenTask(Activity activity, String code) {
            this.activity = activity;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog has an empty title and message; it only shows that work is in
            // progress.
            progressDialog = ProgressDialog.show(activity, "", "");
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ApiRequest api = DefaultRestClient.createDefault();
            String deviceId = DeviceInfo.getDeviceId(activity);
            // With no device id the request is skipped and null is returned, which onPostExecute
            // reports as a failed login with code -1.
            if (TextUtils.isEmpty(deviceId)) {
                return null;
            }
            return api.request(UrlConfig.WECHAT_TOKEN_PATH)
                    .addParam(ParamKeys.KEY_DEVICE_ID, deviceId)
                    .addParam(ParamKeys.KEY_APP_ID, GumpSDK.appId)
                    .addParam(ParamKeys.KEY_APP_KEY, GumpSDK.appKey)
                    .addParam("code", code)
                    .execute();
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            JSONObject body = response != null ? (JSONObject) response.getResult() : null;
            if (body != null && body.optInt(ParamKeys.KEY_CODE) == LoginResponseParser.CODE_SUCCESS) {
                // expires is in seconds; 7200 becomes 7,200,000 ms, so the token expires two hours
                // from now.
                int expiredMillis = body.optInt("expires") * 1000;

                WechatAccessToken token = new WechatAccessToken(body.optString("accessToken")
                        , new Date(System.currentTimeMillis() + expiredMillis));
                token.setOpenId(body.optString("openid"));
                WechatAccessToken.setCurrent(token);


                // The current and the last login type are both set to WeChat.
                GumpPreference.getInstance(WXCallbackActivity.this).setLoginType(GumpPreference.ACCOUNT_TYPE_WECHAT);
                GumpPreference.getInstance(WXCallbackActivity.this).setLastLoginType(GumpPreference.ACCOUNT_TYPE_WECHAT);
                GumpUser user = new GumpUser();
                user.setAccountType(GumpPreference.ACCOUNT_TYPE_WECHAT);
                user.setUid(body.optString(ParamKeys.KEY_USER_ID));
                user.setSessionKey(body.optString(ParamKeys.KEY_SESSION_KEY));
                if (GumpSDK.userStateListener != null) {
                    GumpSDK.userStateListener.onLoginSuccess(user);
                }

            } else {
                if (GumpSDK.userStateListener != null) {
                    GumpSDK.userStateListener.onLoginFailed(-1, "Can't fetch acmeId");
                }
            }

            // Both outcomes end by closing the callback activity.
            finish();
            super.onPostExecute(response);
        }
    }
}
