/*
 * Removes the cookies stored under Facebook's addresses by rewriting each one with an expiry in
 * the past, then syncs the cookie store.
 */
package com.lormebex.sdk.web;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Cookies of the web login pages.
 */
public class CookiesUtility {

    private static final String[] FACEBOOK_URLS = {"https://facebook.com", "https://.facebook.com",
            "https://m.facebook.com", "https://www.facebook.com"};

    /**
     * Expires every cookie of Facebook's domains, so that the next web login asks again.
     */
    public static void clearFacebookCookies(Context context) {
        // CookieSyncManager is created before CookieManager is used, and the closing sync writes
        // the expired cookies back to storage.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        for (String url : FACEBOOK_URLS) {
            String cookies = cookieManager.getCookie(url);
            if (TextUtils.isEmpty(cookies)) {
                continue;
            }
            for (String cookie : cookies.split(";")) {
                // Each "name=value" pair is reduced to its name, so "a=1; b=2" yields "a" and "b".
                String name = cookie.split("=")[0].trim();
                cookieManager.setCookie(url, name + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
            }
        }
        CookieSyncManager.createInstance(context).sync();
    }
}
