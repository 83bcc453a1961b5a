/*
 * Builds preconfigured REST clients for calls to the SDK server and encodes device identifiers for
 * requests. createDefault picks the host from the debug setting and passes it to create, which
 * attaches a string entity, gzip encoding, the SKIP_CACHE option and an SDK version header.
 * getDeviceInfo keeps its encoded result in a static field shared by all callers.
 */
package com.lormebex.sdk;

import android.content.Context;
import android.util.Base64;

import com.lormebex.sdk.http.ApiRequest;
import com.lormebex.sdk.http.GzipEncoder;
import com.lormebex.sdk.http.RequestOption;
import com.lormebex.sdk.http.StringRequestEntity;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultRestClient extends ApiRequest {

    private static final String DEV_BASE_URL = "https://dev.vendor.example";
	private static String cachedDeviceInfo = "";
    public static String baseUri = UrlConfig.API_HOST;

    protected DefaultRestClient(String baseUri) {
        super(baseUri);
    }

    public static DefaultRestClient createDefault() {
     	if (GumpSDK.getSettings().isDebug()) {
    		// This writes the shared static field, so once debug is seen, later createDefault
    		// calls in the process keep the dev host.
    		baseUri = DEV_BASE_URL;
    	}
    	Logger.debug("DefaultRestclient", "baseUri:" + baseUri);
    	return create(baseUri);
    }

    public static DefaultRestClient create(String baseUri) {
        DefaultRestClient c = new DefaultRestClient(baseUri);
        c.debugEnabled = true;
        c.setEntity(new StringRequestEntity());
        c.addEncoder(new GzipEncoder());
        c.addOption(RequestOption.DEFAULT);

		c.setOptions(new RequestOption[]{RequestOption.SKIP_CACHE});
		c.setAcceptEncoding(new String[]{"gzip"});
		// Every request from this client carries SdkBuildConfig.VERSION_NAME in this header.
		c.addHeader("X-SDK-VER", new Object[]{SdkBuildConfig.VERSION_NAME});
		return c;
    }

	public static String getDeviceInfo(Context context) {
		// 设备信息不会改变，使用缓存值
		if (null == cachedDeviceInfo || cachedDeviceInfo.length() <= 0) {
			try {
				JSONObject obj = new JSONObject();
				obj.put("androidId", DeviceInfo.getAndroidId(context));
				obj.put("deviceId", DeviceInfo.getDeviceId(context));
				// NO_WRAP keeps the Base64 text on a single line, so the JSON object holding
				// androidId and deviceId becomes one token.
				cachedDeviceInfo = Base64.encodeToString(obj.toString().getBytes(), Base64.NO_WRAP);
			} catch (JSONException e) {
				// On a JSON error the cache stays empty, so an empty string is returned and the
				// next call tries again.
				e.printStackTrace();
			}
		}
		return cachedDeviceInfo;
	}
}
