/*
 * Converts JSON server replies into login results and Line access tokens; each parser returns null
 * unless the reply's code field equals CODE_SUCCESS.
 */
package com.lormebex.sdk.parser;

import android.content.Context;

import com.lormebex.sdk.bean.LoginResult;
import com.lormebex.sdk.passport.line.LineAccessToken;

import java.util.Date;

import org.json.JSONObject;

public class LoginResponseParser {

  public static final int CODE_SUCCESS = 100000;
  public static final int CODE_PWD_INVALID = 100010;
  public static final int CODE_USER_EXIST = 100011;
  public static final int CODE_USER_NOT_EXIST = 100012;

  private Context context;

  public LoginResponseParser(Context context) {
    this.context = context;
  }

  public static LoginResult parseUser(JSONObject jsonObject) {
    // optInt yields 0 for a missing or non-numeric code, so such replies also return null.
    if (jsonObject == null || jsonObject.optInt("code") != CODE_SUCCESS)
      return null;

    LoginResult user = new LoginResult();
    // optString fills absent fields with empty strings, so a success reply that lacks a field
    // still yields a result.
    user.username = jsonObject.optString("nick");
    user.password = jsonObject.optString("passwd");
    user.uid = jsonObject.optString("userId");
    user.sessionKey = jsonObject.optString("sessionKey");
    return user;
  }

  public static LineAccessToken parseLineToken(JSONObject jsonObject) {
    if (jsonObject == null || jsonObject.optInt("code") != CODE_SUCCESS)
      return null;
    String line_user_id = jsonObject.optString("line_user_id");
    String access_token = jsonObject.optString("access_token");
    String refresh_token = jsonObject.optString("refresh_token");
    // expires_in is passed with the current time as its base, which turns a relative lifetime into
    // an absolute expiry date.
    Date date = LineAccessToken.getStringAsDate(jsonObject.optString("expires_in"), new Date());
    return new LineAccessToken(line_user_id, access_token, refresh_token, date);
  }
}
