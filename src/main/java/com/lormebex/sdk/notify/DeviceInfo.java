package com.lormebex.sdk.notify;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * What the SDK tells the server about the device.
 */
public class DeviceInfo {

  private static final String PLAY_STORE = "com.android.vending";
  private static final String PREFS_NAME = "gump_device";

  /**
   * The Android id, or where the device has none, an id made once and kept in the preferences.
   */
  public static String getDeviceId(Context context) {
    String id = getAndroidId(context);
    if (!TextUtils.isEmpty(id)) {
      return id;
    }
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    id = prefs.getString("device_id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString("device_id", id).commit();
    }
    return id;
  }

  public static String getAndroidId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static String getOperator(Context context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null ? "" : tm.getSimOperator();
  }

  /**
   * Whether this app was installed from Google Play.
   */
  public static boolean isGooglePlay(Context context) {
    return PLAY_STORE.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
  }

  /**
   * Whether the Google Play Store is on the device.
   */
  public static boolean isGooglePlayAvailable(Context context) {
    try {
      context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static boolean isValidEmail(String email) {
    return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }

  /**
   * The Google accounts on the device, whose names are their email addresses.
   */
  public static List<Account> getAccounts(Context context) {
    return Arrays.asList(AccountManager.get(context).getAccountsByType("com.google"));
  }
}
