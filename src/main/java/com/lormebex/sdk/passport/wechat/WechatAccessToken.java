/*
 * Holds a WeChat login token with its expiry and openid, tagged with WECHAT_TOKEN. It is read from
 * JSON or a Parcel and written back to both forms, and the current token is kept through
 * AccessTokenManager. The public constructor does not take the openid, so callers set it
 * afterwards with setOpenId, as fromJSONObject does.
 */
package com.lormebex.sdk.passport.wechat;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.PassportException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录token
 */

public class WechatAccessToken extends AccessToken implements Parcelable {

    private static final String OPENID_KEY = "openid";
    /**
     * Null after the public constructor until setOpenId runs or the value is read from JSON or a
     * parcel.
     */
    private String openId;

    public WechatAccessToken(String token, @Nullable Date expires) {
        super(token, expires);
        origin=TokenType.WECHAT_TOKEN;
    }

    public static WechatAccessToken getCurrent() {
        return AccessTokenManager.getInstance().getWechatToken();
    }

    public static void setCurrent(AccessToken accessToken) {
        AccessTokenManager.getInstance().saveToken(accessToken);
    }

    public static WechatAccessToken fromJSONObject(JSONObject jsonObject) throws JSONException {
        int version = jsonObject.getInt(VERSION_KEY);
        // Versions newer than CURRENT_JSON_FORMAT are rejected.
        if (version > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }
        // The opt getters never throw on a missing key; a missing expiry reads as 0 from optLong,
        // so the expiry becomes the epoch.
        String token = jsonObject.optString(TOKEN_KEY);
        Date expires = new Date(jsonObject.optLong(EXPIRES_AT_KEY));
        String openId = jsonObject.optString(OPENID_KEY);
        WechatAccessToken wechatAccessToken = new WechatAccessToken(token, expires);
        wechatAccessToken.setOpenId(openId);
        return wechatAccessToken;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = super.toJSONObject();
        if (jsonObject != null) {
            // openid is added to the base JSON only when the base returns an object.
            jsonObject.put(OPENID_KEY, openId);
        }
        return jsonObject;
    }


    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }


    /**
     * Field order must match writeToParcel: token, expiry millis, origin, openId.
     */
    protected WechatAccessToken(Parcel in) {
        super(in.readString(), new Date(in.readLong()));
        origin = (TokenType) in.readSerializable();
        openId = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeLong(expires.getTime());
        dest.writeSerializable(origin);
        dest.writeString(openId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild the token from a parcel through the protected constructor.
     */
    public static final Parcelable.Creator<WechatAccessToken> CREATOR = new Parcelable.Creator<WechatAccessToken>() {

        @Override
        public WechatAccessToken createFromParcel(Parcel source) {
            return new WechatAccessToken(source);
        }

        @Override
        public WechatAccessToken[] newArray(int size) {
            return new WechatAccessToken[size];
        }
    };
}
