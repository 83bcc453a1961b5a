/*
 * Keeps the current token of each provider in memory and mirrors it to AccessTokenCache. Tokens
 * enter memory either from the cache through loadCachedToken, which leaves the cache untouched, or
 * through saveToken, which also writes or clears the cache entry. The getters read only memory, so
 * they return null until one of these has run for that provider.
 */
package com.lormebex.sdk.passport;

import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.passport.wechat.WechatAccessToken;

public final class AccessTokenManager {
    static final String TAG = "AccessTokenManager";

    private final AccessTokenCache cache;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built manager to
     * other threads.
     */
    private static volatile AccessTokenManager instance;
    private FBAccessToken fbToken;
    private GoogleAccessToken googleToken;
    private WechatAccessToken wechatToken;
    private LineAccessToken lineToken;

    AccessTokenManager(AccessTokenCache accessTokenCache) {
      Validator.notNull(accessTokenCache, "accessTokenCache");
      cache = accessTokenCache;
    }

    public static AccessTokenManager getInstance() {
      if (instance == null) {
        synchronized (AccessTokenManager.class) {
          if (instance == null) {
            AccessTokenCache cache = new AccessTokenCache();
            instance = new AccessTokenManager(cache);
          }
        }
      }
      return instance;
    }

    /*
    * FB
    * */
    public FBAccessToken getFbToken() {
      return fbToken;
    }

    /*
    * Google
    * */
    public GoogleAccessToken getGoogleToken() {
      return googleToken;
    }
    /*
    * Wechat
    * */
    public WechatAccessToken getWechatToken() {
      return wechatToken;
    }

    /*
    * Line
    * */
    public LineAccessToken getLineToken() {
      return lineToken;
    }

    /*
    * Loads the cached token of this type into memory, without writing the cache
    * */
    public boolean loadCachedToken(AccessToken.TokenType type) {
      AccessToken accessToken = cache.getToken(type);
      if (accessToken != null) {
        storeToken(accessToken, false);
        return  true;
      }
      return false;
    }

    /**
     * Always returns true, whether or not any type was found in the cache.
     */
    public boolean loadCachedTokens(){

      this.loadCachedToken(AccessToken.TokenType.FB_TOKEN);
      this.loadCachedToken(AccessToken.TokenType.GOOGLE_TOKEN);
      this.loadCachedToken(AccessToken.TokenType.WECHAT_TOKEN);
      this.loadCachedToken(AccessToken.TokenType.LINE_TOKEN);
      return true;
    }

    /*
    * Keeps the token in memory and in the cache
    * */
    public void saveToken(AccessToken accessToken) {
      storeToken(accessToken, true);
    }

    private void storeToken(AccessToken token, boolean saveCache) {
      boolean isEmpty = false;
      // An EmptyAccessToken clears the slot for its origin and, when saving, removes the cached
      // entry instead of writing one.
      if (token instanceof EmptyAccessToken) {
        isEmpty = true;
      }
      // origin must be set and must match the token's class: a null origin throws
      // NullPointerException and a mismatched one throws ClassCastException.
      switch (token.origin) {
        case FB_TOKEN:
          fbToken = (isEmpty) ? null : (FBAccessToken) token;
          break;
        case GOOGLE_TOKEN:
          googleToken = (isEmpty) ? null : (GoogleAccessToken) token;
          break;
        case WECHAT_TOKEN:
          wechatToken = (isEmpty) ? null : (WechatAccessToken) token;
          break;
        case LINE_TOKEN:
          lineToken = (isEmpty) ? null : (LineAccessToken) token;
          break;

      }

      // Loading from the cache stops here, so it never rewrites the entry it has just read.
      if (!saveCache) {
        return;
      }
      if (!isEmpty) {
        cache.saveToken(token);
      } else {
        cache.removeToken(token.origin);
      }

    }
}
