/*
 * Persists one access token per provider as a JSON string in a private SharedPreferences file,
 * keyed by the provider's cache key. saveToken writes a token's JSON under the key of its origin.
 * getToken reads it back and rebuilds the matching subclass through AccessToken.Builder.
 */
package com.lormebex.sdk.passport;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormebex.sdk.GumpSDK;

import org.json.JSONException;
import org.json.JSONObject;

class AccessTokenCache {
    static final String PREFS_NAME = "com.gump.AccessTokenManager.SharedPreferences";

    static final String FB_TOKEN_KEY = "com.gump.fb.AccessTokenManager.CachedAccessToken";

    static final String GOOGLE_TOKEN_KEY = "com.gump.google.AccessTokenManager.CachedAccessToken";

    static final String WECHAT_TOKEN_KEY = "com.gump.wechat.AccessTokenManager.CachedAccessToken";

    static final String LINE_TOKEN_KEY = "com.gump.line.AccessTokenManager.CachedAccessToken";

    private final SharedPreferences  preferences;

    AccessTokenCache(SharedPreferences preferences) {
      this.preferences = preferences;
    }

    /**
     * Needs GumpSDK to already hold an application context when called.
     */
    public AccessTokenCache() {
      this(GumpSDK.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public AccessToken getToken(AccessToken.TokenType type) {
      AccessToken token = null;
      // An absent key gives null without any parsing.
      if (hasToken(type)) {
        token = readToken(type);
      }
      return token;
    }

    public void saveToken(AccessToken accessToken) {
      Validator.notNull(accessToken, "accessToken");
      JSONObject json = null;
      try {
        json = accessToken.toJSONObject();
        // origin must be set, since it picks the key. apply writes to disk in the background,
        // while later reads see the new value at once. A JSONException leaves the stored entry
        // unchanged.
        preferences.edit().putString(accessToken.origin.getCacheKey(), json.toString()).apply();
      } catch (JSONException e) {

      }
    }

    public void removeToken(AccessToken.TokenType type){
      preferences.edit().remove(type.getCacheKey()).apply();
    }

    private boolean hasToken(AccessToken.TokenType type) {
      return preferences.contains(type.getCacheKey());
    }

    private AccessToken readToken(AccessToken.TokenType type) {
      String jsonString = preferences.getString(type.getCacheKey(), null);
      if (jsonString != null) {
        try {
          JSONObject json = new JSONObject(jsonString);
          // The type argument, not the stored JSON, decides which subclass factory parses the
          // string.
          return new AccessToken.Builder().withJson(json).build(type);
        } catch (JSONException e) {
          return null;// can't deserialize
        }
      }

      return null;
    }
}
