/*
 * Wraps the private SharedPreferences file "gump" in a single shared instance. Getters return
 * fixed defaults, and every setter commits synchronously. The user history is cached in a static
 * list and stored as one JSON array string. The file also keeps the exchange-window timestamp and
 * a comma-joined string of push ids.
 */
package com.lormebex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GumpPreference {

	private SharedPreferences prefs = null;
	private static GumpPreference instance = null;
	private static final String PREFS_NAME = "gump";

	private GumpPreference(Context cxt) {
		prefs = cxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The instance is created lazily from the first Context passed in, and later Context arguments
	 * are ignored.
	 */
	public static GumpPreference getInstance(Context cxt) {
		if (instance == null)
			instance = new GumpPreference(cxt);
		return instance;
	}

	public String getAppId() {
		return prefs.getString("appId", "No_value");
	}

	public int getLoginType() {
		// -1 means no login type is stored, and ContainerActivity treats it as "show the sign-in
		// screen".
		return prefs.getInt("login_type", -1);
	}

	public int getLastLoginType() {
		return prefs.getInt("last_login_type", -1);
	}

	public String getQuickUname() {
		return prefs.getString("quick_uname", "");
	}

	public String getQuickPwd() {
		return prefs.getString("quick_pwd", "");
	}

	public void setAppId(String appId) {
		prefs.edit().putString("appId", appId).commit();
	}

	public void setLoginType(int loginType) {
		prefs.edit().putInt("login_type", loginType).commit();
	}

	public void setQuickUname(String uname) {
		prefs.edit().putString("quick_uname", uname).commit();
	}

	public void setQuickPwd(String pwd) {
		prefs.edit().putString("quick_pwd", pwd).commit();
	}

	public void setLastLoginType(int type) {
		prefs.edit().putInt("last_login_type", type).commit();
	}

	public void clearAll() {
		prefs.edit().clear().commit();
	}

	public boolean isShowBind() {
		return prefs.getBoolean("show_bind", true);
	}

	public void setShowBind(boolean isShow) {
		prefs.edit().putBoolean("show_bind", isShow).commit();
	}

	/**
	 * The history is loaded once and then served from memory, so every caller shares and changes
	 * the same list.
	 */
	private static List<String> userHistory = null;
	public static final int ACCOUNT_TYPE_REG = 1;
	public static final int ACCOUNT_TYPE_QUICK_REG = 4;
	public static final int ACCOUNT_TYPE_VK = 6;
	public static final int ACCOUNT_TYPE_FB = 5;
	public static final int ACCOUNT_TYPE_FB_WEB = 7;
	public static final int ACCOUNT_TYPE_GOOGLE = 8;
	public static final int ACCOUNT_TYPE_WECHAT = 9;
	public static final int ACCOUNT_TYPE_LINE = 10;

	/**
	 * When the key is absent, the empty default is not a valid JSON array, so the catch leaves an
	 * empty list that is still cached.
	 */
	public List<String> getUserHistory() {
		if (userHistory != null)
			return userHistory;
		userHistory = new ArrayList<String>();
		String str = prefs.getString("user_history_window", "");
		try {
			JSONArray array = new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				userHistory.add(array.optString(i));
			}
		} catch (JSONException e) {
			// missing or malformed history: keep what was read so far
		}
		return userHistory;
	}

	/**
	 * Serializes the cached list, which must already be loaded through getUserHistory, and
	 * replaces the stored array as a whole.
	 */
	public void saveUserHistory() {
		JSONArray array = new JSONArray();
		for (String str : userHistory) {
			array.put(str);
		}
		prefs.edit().putString("user_history_window", array.toString())
				.commit();
	}

	public void addUserHistory(String user) {
		List<String> list = getUserHistory();
		// Duplicate names are skipped, so the list keeps the first-insertion order with each user
		// once.
		if (list.contains(user))
			return;
		list.add(user);
		saveUserHistory();
	}

	/**
	 * The threshold is 86,400,000 ms (24 hours). A time that was never set reads as 0, so the very
	 * first check is always true.
	 */
	public boolean isExchangeDue() {
		return System.currentTimeMillis()
				- prefs.getLong("show_exchange_time", 0) > 3600 * 24 * 1000;
	}

	public void setExchangeTime(long time) {
		prefs.edit().putLong("show_exchange_time", time).commit();
	}

	/**
	 * Each id is prefixed with a comma. Starting from "", adding "a" stores ",a", and adding "b"
	 * then stores ",a,b".
	 */
	public void addPushId(String pushId) {
		String pushIds = getPushIds();
		StringBuilder builder = new StringBuilder(pushIds);
		builder.append("," + pushId);
		prefs.edit().putString("push_ids", builder.toString()).commit();
	}

	public String getPushIds() {
		return prefs.getString("push_ids", "");
	}

}
