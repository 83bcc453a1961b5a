/*
 * Base class for social-login access tokens that holds the token string and an expiry, writes them
 * to JSON and tells whether the token has expired. TokenType ties each provider to its key in
 * AccessTokenCache and, through Builder, to the subclass factory that rebuilds a token. The
 * constructor leaves origin unset, yet saving and storing read it to pick the key and slot.
 */
package com.lormebex.sdk.passport;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.passport.wechat.WechatAccessToken;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccessToken {

  /**
   * The far-future date used when no expiry is given, so such tokens never report expired.
   */
  private static final Date MAX_DATE = new Date(Long.MAX_VALUE);
  private static final Date DEFAULT_EXPIRATION_TIME = MAX_DATE;
  protected static final int CURRENT_JSON_FORMAT = 1;
  protected static final String VERSION_KEY = "version";
  protected static final String EXPIRES_AT_KEY = "expires_at";
  protected static final String TOKEN_KEY = "token";

  public enum TokenType {
    GOOGLE_TOKEN,
    FB_TOKEN,
    WECHAT_TOKEN,
    LINE_TOKEN;

    public String getCacheKey(){
      switch (this){
        case FB_TOKEN:  return AccessTokenCache.FB_TOKEN_KEY;
        case GOOGLE_TOKEN: return AccessTokenCache.GOOGLE_TOKEN_KEY;
        case WECHAT_TOKEN: return AccessTokenCache.WECHAT_TOKEN_KEY;
        case LINE_TOKEN: return AccessTokenCache.LINE_TOKEN_KEY;
      }
      // Java requires a return after the switch; every constant is handled above.
      return "";
    }

  }

  public static class Builder{

    private JSONObject jsonObject;

    public Builder withJson(JSONObject jsonObject){
      this.jsonObject = jsonObject;
      return this;
    }


    /**
     * Each type goes to its subclass factory with the JSON set by withJson, which is null if
     * withJson was never called.
     */
    public AccessToken build(AccessToken.TokenType type) throws JSONException{

      switch (type){
        case FB_TOKEN:   return FBAccessToken.createFromJSONObject(jsonObject);
        case GOOGLE_TOKEN: return GoogleAccessToken.fromJSONObject(jsonObject);
        case WECHAT_TOKEN: return WechatAccessToken.fromJSONObject(jsonObject);
        case LINE_TOKEN:   return LineAccessToken.fromJSONObject(jsonObject);
        default: return null;
      }
    }
  }


  protected final String token;
  protected final Date expires;
  public TokenType origin;

  public AccessToken(String accessToken, @Nullable Date expiration) {
    Validator.notNull(accessToken, "accessToken");

    // A null expiration means the token does not expire.
    this.expires = (expiration != null) ? expiration : DEFAULT_EXPIRATION_TIME;

    this.token = accessToken;
  }

  public String getToken() {
    return this.token;
  }

  public Date getExpires() {
    return this.expires;
  }

  private String tokenToString() {
    return this.token == null ? "null" : this.token;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("{AccessToken");
    builder.append(" token:").append(this.tokenToString());
    builder.append("}");
    return builder.toString();
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + this.expires.hashCode();
    result = 31 * result + this.token.hashCode();
    return result;
  }

  /**
   * Treats value as seconds to add to defValue: with value "3600" and defValue at noon, the result
   * is 13:00. Empty or non-numeric input returns null rather than defValue, and "0" returns the
   * largest Date.
   */
  public static Date getStringAsDate(String value, Date defValue) {
    if (TextUtils.isEmpty(value)) {
      return null;
    }
    long date = Long.MIN_VALUE;
    try {
      date = Long.parseLong(value);
    } catch (NumberFormatException e) {
      return null;
    }
    if (date == 0) {
      return new Date(Long.MAX_VALUE);
    } else {
      return new Date(defValue.getTime() + (date * 1000));
    }
  }

  /**
   * The token still counts as valid at the exact expiry instant, since after is strict.
   */
  public boolean isExpired(){
    Date now = new Date();
    return now.after(expires);
  }

  public JSONObject toJSONObject() throws JSONException {
    JSONObject json = new JSONObject();
    json.put(VERSION_KEY, CURRENT_JSON_FORMAT);
    json.put(TOKEN_KEY, this.token);
    // Expiry is written as milliseconds since the epoch under expires_at.
    json.put(EXPIRES_AT_KEY, this.expires.getTime());
    return json;
  }
}
