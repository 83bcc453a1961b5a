/*
 * Holds a Facebook login token with its expiry and tags it with FB_TOKEN as its origin. It can be
 * rebuilt from a JSON object, from an underscore-joined string or from a Parcel. The current token
 * is read from and saved through the AccessTokenManager singleton, so setCurrentAccessToken
 * accepts any AccessToken, not only this type. writeToParcel and the Parcel constructor must keep
 * the same field order: token, expiry millis, then origin.
 */
package com.lormebex.sdk.passport.fb;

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
 * FB登录token
 *
 */

public final class FBAccessToken extends AccessToken implements Parcelable {
    public FBAccessToken(String accessToken,@Nullable Date expires) {
        super(accessToken,expires);
        origin = TokenType.FB_TOKEN;
    }

    public static FBAccessToken getCurrentAccessToken() {
        return AccessTokenManager.getInstance().getFbToken();
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessTokenManager.getInstance().saveToken(accessToken);
    }

    /**
     * Two tokens are equal when their expiry and token string match; origin is not compared.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FBAccessToken)) {
            return false;
        }
        FBAccessToken obj = (FBAccessToken) o;
        return expires.equals(obj.expires)
                && token.equals(obj.token);
    }

    public static FBAccessToken createFromJSONObject(JSONObject jsonObject) throws JSONException {
        // A version newer than CURRENT_JSON_FORMAT throws PassportException; equal or older
        // versions are read with the same keys, and a missing key throws JSONException.
        int version = jsonObject.getInt(VERSION_KEY);
        if (version > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }
        String token = jsonObject.getString(TOKEN_KEY);
        // The expiry is stored as epoch milliseconds.
        Date expires = new Date(jsonObject.getLong(EXPIRES_AT_KEY));
        return new FBAccessToken(token, expires);
    }

    public static FBAccessToken createAccessTokenFromString(String str){
        if(TextUtils.isEmpty(str)){
            throw  new PassportException();
        }
        // For "abc_1700", s is ["abc", "1700"]: "abc" becomes the token and "1700" goes to
        // getStringAsDate, with the current time as its second argument; parts after the second
        // are ignored, and a string without "_" throws.
        String[] s = str.split("_");
        if (s.length > 1) {
            String token = s[0];
            Date expire = getStringAsDate(s[1], new Date());
            return  new FBAccessToken(token, expire);
        } else {
            throw  new PassportException();
        }
    }

    public static final Creator<FBAccessToken> CREATOR = new Parcelable.Creator<FBAccessToken>() {

        @Override
        public FBAccessToken createFromParcel(Parcel source) {
            return new FBAccessToken(source);
        }

        @Override
        public FBAccessToken[] newArray(int size) {
            return new FBAccessToken[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes, and restores origin from the parcel instead of
     * fixing it to FB_TOKEN.
     */
    FBAccessToken(Parcel parcel) {
        super(parcel.readString(),new Date(parcel.readLong()));
        origin = (TokenType) parcel.readSerializable();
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
    }
}
