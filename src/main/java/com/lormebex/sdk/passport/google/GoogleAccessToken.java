/*
 * Builds Google access tokens from a JSON object or from a ticket string, and tags each one with
 * the GOOGLE_TOKEN origin. getCurrent reads the token from the shared AccessTokenManager, and
 * setCurrent stores it there, so both go through the same store.
 */
package com.lormebex.sdk.passport.google;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.PassportException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google登录token
 */
public class GoogleAccessToken extends AccessToken {

    public GoogleAccessToken(String token, @Nullable Date expires) {
        super(token, expires);
        // The origin is set after super returns, so a token made by either factory carries the
        // Google type.
        origin = TokenType.GOOGLE_TOKEN;
    }

    public static GoogleAccessToken getCurrent() {
        return AccessTokenManager.getInstance().getGoogleToken();
    }

    public static void setCurrent(AccessToken accessToken) {
        AccessTokenManager.getInstance().saveToken(accessToken);
    }

    /**
     * Versions above 1 are rejected; token and expires_at are required.
     */
    public static GoogleAccessToken fromJSONObject(JSONObject jsonObject) throws JSONException {
        if (jsonObject.getInt(VERSION_KEY) > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }
        return new GoogleAccessToken(jsonObject.getString(TOKEN_KEY),
                new Date(jsonObject.getLong(EXPIRES_AT_KEY)));
    }

    /**
     * Expects the login page's ticket "token@expiry", the expiry in seconds from now.
     */
    public static GoogleAccessToken fromString(String ticket) {
        if (TextUtils.isEmpty(ticket)) {
            throw new PassportException();
        }
        // A ticket of "abc@3600" gives the token "abc" and the expiry part "3600". Parts after the
        // second "@" are ignored. The expiry part is passed to getStringAsDate with the current
        // time as its base.
        String[] s = ticket.split("@");
        if (s.length < 2) {
            throw new PassportException();
        }
        return new GoogleAccessToken(s[0], getStringAsDate(s[1], new Date()));
    }
}
