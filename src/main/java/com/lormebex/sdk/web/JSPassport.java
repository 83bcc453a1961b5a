/*
 * Bridges a WebView login page into the SDK: the page calls closeWin with a uid, a ticket and a
 * token, and the loginType given at construction picks the FB, Google or Line handler. Each
 * handler records the account type in GumpPreference, puts the uid in GumpSDK.payParam, parses the
 * ticket into that provider's access token and makes it current. It then posts to the main thread,
 * hands a GumpUser to GumpSDK.userStateListener and finishes the hosting Activity. getAppId and
 * getDeviceId let the page read the SDK app id and the device id.
 */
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

    /**
     * Must be an Activity for the login handlers, since each casts it in order to finish the page;
     * it is also used for preferences and the main looper.
     */
    private Context context;
    private int loginType;// 5是FB，8是Google，10是Line

    public JSPassport(Context context, int loginType) {
        this.context = context;
        this.loginType = loginType;
    }

    @JavascriptInterface
    public void closeWin(final String uid, final String ticket, final String token) {
        // loginType is fixed at construction; a value matching none of the three account types
        // makes the call do nothing, so the page stays open.
        switch (loginType) {
            case GumpPreference.ACCOUNT_TYPE_FB:
                fbLoginWork(uid, ticket, token);
                break;
            case GumpPreference.ACCOUNT_TYPE_GOOGLE:
                googleLoginWork(uid, ticket, token);
                break;
            case GumpPreference.ACCOUNT_TYPE_LINE:
                lineLoginWork(uid, ticket, token);
                break;
            default:
                break;
        }
    }

    private void lineLoginWork(final String uid, final String ticket, final String token) {
        // Preferences and payParam are written before the ticket is parsed, so they keep the Line
        // values even if parsing throws.
        GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
        GumpPreference.getInstance(context).setLastLoginType(GumpPreference.ACCOUNT_TYPE_LINE);

        GumpSDK.payParam = uid;

        try {
            LineAccessToken accessToken = LineAccessToken.fromString(ticket);
            CookieSyncManager.createInstance(context).sync();
            LineAccessToken.setCurrent(accessToken);
            // JavascriptInterface calls arrive on a WebView background thread, so the listener
            // callback and the finish call are posted to the main looper.
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 回调给游戏
                    if (null != GumpSDK.userStateListener) {
                        GumpUser user = new GumpUser();
                        user.setUid(uid);
                        user.setSessionKey(token);
                        user.setAccountType(GumpPreference.ACCOUNT_TYPE_LINE);
                        GumpSDK.userStateListener.onLoginSuccess(user);
                    }
                    ((Activity) context).finish();
                }
            });
        } catch (PassportException e) {
            // On a ticket that cannot be parsed, only the stack trace is printed: the listener is
            // not called and the Activity is not finished.
            e.printStackTrace();
        }
    }

    private void fbLoginWork(final String uid, final String ticket, final String token) {
        // Preferences get the web FB type, while the GumpUser sent to the listener carries
        // ACCOUNT_TYPE_FB.
        GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
        GumpPreference.getInstance(context).setLastLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);

        GumpSDK.payParam = uid;

        try {
            FBAccessToken accessToken = FBAccessToken.createAccessTokenFromString(ticket);
            CookieSyncManager.createInstance(context).sync();
            FBAccessToken.setCurrentAccessToken(accessToken);
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 回调给游戏
                    if (null != GumpSDK.userStateListener) {
                        GumpUser user = new GumpUser();
                        user.setUid(uid);
                        user.setSessionKey(token);
                        user.setAccountType(GumpPreference.ACCOUNT_TYPE_FB);
                        GumpSDK.userStateListener.onLoginSuccess(user);
                    }
                    ((Activity) context).finish();
                }
            });

        } catch (PassportException e) {
            e.printStackTrace();
        }
    }

    private void googleLoginWork(final String uid, final String ticket, final String token) {

        Logger.error(TAG, "google Token received");
        GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
        GumpPreference.getInstance(context).setLastLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);

        GumpSDK.payParam = uid;

        try {
            // Same flow as the Line handler with Google's token type; here the same Google type is
            // stored in preferences and set on the user.
            GoogleAccessToken googleAccessToken = GoogleAccessToken.fromString(ticket);
            CookieSyncManager.createInstance(context).sync();
            GoogleAccessToken.setCurrent(googleAccessToken);
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 回调给游戏
                    if (null != GumpSDK.userStateListener) {
                        GumpUser user = new GumpUser();
                        user.setUid(uid);
                        user.setSessionKey(token);
                        user.setAccountType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
                        GumpSDK.userStateListener.onLoginSuccess(user);
                    }
                    ((Activity) context).finish();
                }
            });
        } catch (PassportException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns GumpSDK.appId as it stands when the page calls, not a value captured at
     * construction.
     */
    @JavascriptInterface
    public String getAppId() {
        return GumpSDK.appId;
    }

    @JavascriptInterface
    public String getDeviceId() {
        return DeviceInfo.getDeviceId(context);
    }
}
