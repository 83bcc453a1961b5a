/*
 * Fetches pending push messages from the server and turns them into PushMessage objects.
 * fetchMessages sends one request through buildRequest and checks it with isResponseOk; only then
 * does it parse it with parseMessages. Any failure along the way yields null, not an empty list.
 * Request parameters come from stored preferences, the device id and the default locale.
 */
package com.lormebex.sdk.parser;

import android.content.Context;

import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.bean.PushMessage;
import com.lormebex.sdk.http.ApiResponse;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageFetcher {

  private static final String TAG = "PushFetchService";
  private Context context;
  private String messagePath = "/v2/message/getMessage.do";

  public MessageFetcher(Context context) {
    this.context = context;
  }

  protected boolean isResponseOk(ApiResponse response) {
    // A negative status or a missing parsed result counts as failure before the status is
    // compared; only exactly 200 passes.
    if (response.getStatusCode() < 0 || response.getResult() == null) {
      return false;
    } else {
      return response.getStatusCode() == 200;
    }
  }

  public List<PushMessage> fetchMessages(String... params){
    List<PushMessage> messages = null;
    // buildRequest sends to its method argument, so messagePath goes there.
    ApiResponse response = buildRequest(null, messagePath, params);
    if (isResponseOk(response)) {
      messages = parseMessages(response, messagePath, params);
    }
    return messages;
  }

  protected ApiResponse buildRequest(String path,String method, String... params){
    DefaultRestClient rest = DefaultRestClient.create("https://ad.vendor.example");
    String ids = GumpPreference.getInstance(context).getPushIds();
    return rest.request(method)
        .addParam("appId", GumpPreference.getInstance(context).getAppId())
        .addParam("deviceId", DeviceInfo.getDeviceId(context))
        .addParam("ids", ids)
        .addParam("lang", Locale.getDefault().getLanguage())
        .addParam("version", "4.3.4")
        .execute();
  }

  protected List<PushMessage> parseMessages(ApiResponse response, String method, String... params){

    try {
      Logger.debug(TAG, method + "==>" + response.getRawResponse());

      JSONObject jo = (JSONObject)response.getResult();
      // optInt gives 0 for a missing code, so a reply without one is treated like an error.
      if (jo == null||jo.optInt("code")!=LoginResponseParser.CODE_SUCCESS){
        return null;
      }

      // The top-level interval is copied onto every message; a missing value becomes 0.
      long interval = jo.optLong("interval");

      JSONArray jsonArray = jo.optJSONArray("data");

      List<PushMessage> list = new ArrayList<PushMessage>();

      // A missing data array or a null entry throws NullPointerException here, which the catch
      // turns into a null result for the whole fetch.
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObj =  jsonArray.optJSONObject(i);
        PushMessage message = new PushMessage();
        message.id = jsonObj.optInt("id");
        message.type = jsonObj.optInt("type");
        message.title = jsonObj.optString("title");
        message.message = jsonObj.optString("message");
        message.interval = interval;
        list.add(message);
      }

      return list;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
