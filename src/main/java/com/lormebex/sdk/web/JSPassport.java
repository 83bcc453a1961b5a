package com.lormebex.sdk.web;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.Logger;
import com.lormebex.sdk.passport.PassportException;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;

/**
 * Google、FB等账号功能在H5中的对接
 *
 */
public class JSPassport {
    private static final String TAG = "JSPassport";

    private Context context;
    private int loginType;// 5是FB，8是Google，10是Line

    public JSPassport(Context context, int loginType) {
        this.context = context;
        this.loginType = loginType;
    }

    @JavascriptInterface
    public void closeWin(final String uid, final String ticket, final String token) {
        switch (loginType) {
            case 5:
                fbLoginWork(uid, ticket, token);
                break;
            case 8:
                goolgeLoginWork(uid, ticket, token);
                break;
            case 10:
                lineLoginWork(uid, ticket, token);
                break;
            default:
                break;
        }
    }

    private void lineLoginWork(final String uid, final String ticket, final String token) {
        GumpPreference.getInstance(context).setLoginType(10);
        GumpPreference.getInstance(context).setLastLoginType(10);

        GumpSDK.payParam = uid;

        try {
            LineAccessToken accessToken = LineAccessToken.fromString(ticket);
            CookieSyncManager.createInstance(context).sync();
            LineAccessToken.setCurrent(accessToken);
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 回调给游戏
                    if (null != GumpSDK.userStateListener) {
                        GumpUser user = new GumpUser();
                        user.setUid(uid);
                        user.setSessionKey(token);
                        user.setAccountType(10);
                        GumpSDK.userStateListener.onLoginSuccess(user);
                    }
                    ((Activity) context).finish();
                }
            });
        } catch (PassportException e) {
            e.printStackTrace();
        }
    }

    private void fbLoginWork(final String uid, final String ticket, final String token) {
        GumpPreference.getInstance(context).setLoginType(7);
        GumpPreference.getInstance(context).setLastLoginType(7);

        GumpSDK.payParam = uid;

        try {
            FBAccessToken accessToken = FBAccessToken.createAccessTokenFromString(ticket);
            CookieSyncManager.createInstance(context).sync();
            FBAccessToken.setCurrentAccessToken(accessToken);
            android.os.Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 回调给游戏
                    if (null != GumpSDK.userStateListener) {
                        GumpUser user = new GumpUser();
                        user.setUid(uid);
                        user.setSessionKey(token);
                        user.setAccountType(5);
                        GumpSDK.userStateListener.onLoginSuccess(user);
                    }
                    ((Activity) context).finish();
                }
            });

        } catch (PassportException e) {
            e.printStackTrace();
        }
    }

    private void goolgeLoginWork(final String uid, final String ticket, final String token) {

        Logger.error(TAG, "google Token received");
        GumpPreference.getInstance(context).setLoginType(8);
        GumpPreference.getInstance(context).setLastLoginType(8);

        GumpSDK.payParam = uid;

        try {
            GoogleAccessToken googleAccessToken = GoogleAccessToken.fromString(ticket);
            CookieSyncManager.createInstance(context).sync();
            GoogleAccessToken.setCurrent(googleAccessToken);
            android.os.Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 回调给游戏
                    if (null != GumpSDK.userStateListener) {
                        GumpUser user = new GumpUser();
                        user.setUid(uid);
                        user.setSessionKey(token);
                        user.setAccountType(8);
                        GumpSDK.userStateListener.onLoginSuccess(user);
                    }
                    ((Activity) context).finish();
                }
            });
        } catch (PassportException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getAppId() {
        return GumpSDK.appId;
    }

    @JavascriptInterface
    public String getDeviceId() {
        return DeviceInfo.getDeviceId(context);
    }
}
