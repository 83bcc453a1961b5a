/*
 * Holds a LINE access token with its expiry, a refresh token and the LINE user id, tagged with
 * LINE_TOKEN. It is read from JSON (the base keys plus refreshToken and user_id), from a four-part
 * "@"-joined string or from a Parcel. toJSONObject adds the two extra keys to the base JSON. The
 * current token is kept through AccessTokenManager, and isRefreshNeeded tells whether ten days
 * have passed since expiry.
 */
package com.lormebex.sdk.passport.line;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.PassportException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LINE登录token
 */
public class LineAccessToken extends AccessToken implements Parcelable {

    /**
     * These key names must match between toJSONObject and fromJSONObject.
     */
    private static final String REFRESH_TOKEN_KEY = "refreshToken";

    private static final String USER_ID_KEY = "user_id";
    private String refreshToken;

    private String userId;

    public LineAccessToken(String userId, String token, String refreshToken, @Nullable Date expires) {
        super(token, expires);
        origin = TokenType.LINE_TOKEN;
        this.refreshToken = refreshToken;
        this.userId = userId;
    }

    public static LineAccessToken getCurrent() {
        return AccessTokenManager.getInstance().getLineToken();
    }

    public static void setCurrent(AccessToken accessToken) {
        AccessTokenManager.getInstance().saveToken(accessToken);
    }


    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * 864000000 ms is 10 × 86400000, ten days. With an expiry of T it returns true only once now
     * is after T plus ten days, and false at exactly that instant.
     */
    public boolean isRefreshNeeded() {
        Date accessExpires = getExpires();
        // 过期10天之后需要重新登录
        Date expires = new Date(accessExpires.getTime() + 864000000L);
        Date now = new Date();
        if (now.after(expires)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LineAccessToken)) {
            return false;
        }
        LineAccessToken obj = (LineAccessToken) o;
        // userId and origin are not compared; expiry, refresh token and token must all match.
        return expires.equals(obj.expires)
                && this.refreshToken.equals(obj.refreshToken)
                && super.token.equals(obj.token);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = super.toJSONObject();
        // The extra keys are added only when the base class returns an object.
        if (jsonObject != null) {
            jsonObject.put(REFRESH_TOKEN_KEY, refreshToken);
            jsonObject.put(USER_ID_KEY, userId);
        }

        return jsonObject;
    }

    public static LineAccessToken fromJSONObject(JSONObject jsonObject) throws JSONException {
        int version = jsonObject.getInt(VERSION_KEY);
        if (version > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }

        String token = jsonObject.getString(TOKEN_KEY);
        Date expires = new Date(jsonObject.getLong(EXPIRES_AT_KEY));
        // getString throws JSONException when refreshToken or user_id is absent, so both keys are
        // required.
        String refreshToken = jsonObject.getString(REFRESH_TOKEN_KEY);
        String userId = jsonObject.getString(USER_ID_KEY);
        return new LineAccessToken(userId, token, refreshToken, expires);
    }

    public static LineAccessToken fromString(String str) {
        if (TextUtils.isEmpty(str)) {
            throw new PassportException();
        }
        // Expected layout is token@expiry@refreshToken@userId. "t@99@r@u" gives four parts; fewer
        // than four throws PassportException, and any fifth or later part is ignored.
        String[] s = str.split("@");
        if (s.length > 3) {
            String token = s[0];
            Date expire = getStringAsDate(s[1], new Date());
            String refreshToken = s[2];
            String userId = s[3];
            return new LineAccessToken(userId, token, refreshToken, expire);
        } else {
            throw new PassportException();
        }
    }

    public static final Parcelable.Creator<LineAccessToken> CREATOR = new Parcelable.Creator<LineAccessToken>() {
        @Override
        public LineAccessToken createFromParcel(Parcel source) {
            return new LineAccessToken(source);
        }

        @Override
        public LineAccessToken[] newArray(int size) {
            return new LineAccessToken[size];
        }

    };

    /**
     * Field order must match writeToParcel: token, expiry millis, origin, refresh token, user id.
     */
    LineAccessToken(Parcel parcel) {
        super(parcel.readString(), new Date(parcel.readLong()));
        origin = (TokenType) parcel.readSerializable();
        refreshToken = parcel.readString();
        userId = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeLong(expires.getTime());
        dest.writeSerializable(origin);
        dest.writeString(refreshToken);
        dest.writeString(userId);
    }

}
