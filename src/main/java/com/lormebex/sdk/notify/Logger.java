package com.lormebex.sdk.notify;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.lormebex.sdk.GumpSDK;

/**
 * The SDK's log. Messages below {@link #level} are dropped; SDKSettings.enableDebugLogging switches
 * between DEBUG_LEVEL and RELEASE_LEVEL.
 */
public class Logger {

  public static final int DEBUG_LEVEL = Log.VERBOSE;
  public static final int RELEASE_LEVEL = Log.WARN;
  public static int level = RELEASE_LEVEL;

  private static void print(int priority, String tag, String msg) {
    if (priority >= level) {
      Log.println(priority, tag, String.valueOf(msg));
    }
  }

  public static void logDetail(String tag, String msg) {
    print(Log.VERBOSE, tag, msg);
  }

  public static void debug(String tag, String msg) {
    print(Log.DEBUG, tag, msg);
  }

  public static void info(String tag, String msg) {
    print(Log.INFO, tag, msg);
  }

  public static void warn(String tag, String msg) {
    print(Log.WARN, tag, msg);
  }

  public static void error(String tag, String msg) {
    print(Log.ERROR, tag, msg);
  }

  /**
   * Logs at debug level and, when the settings ask for debug toasts, shows the message too.
   */
  public static void logWithContext(Context context, String msg) {
    debug(context.getClass().getSimpleName(), msg);
    if (GumpSDK.getSettings().isDebugToast()) {
      Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
  }
}
