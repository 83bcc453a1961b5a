/*
 * Looks up resource ids by name and type in the calling context's own package, so names resolve
 * against the host app's resources; Resources.getIdentifier returns 0 for an unknown name.
 */
package com.lormebex.sdk.notify;

import android.content.Context;

public class ResourceUtils {

  public static String getString(Context context, String name) {
    // A null context gives an empty string; an unknown name gives id 0, which Context.getString
    // rejects by throwing Resources.NotFoundException.
    if (context == null)
      return "";
    return context.getString(getStringId(context, name));
  }

  public static int getStringId(Context context, String name) {
    if (context == null)
      return 0;
    return context.getResources().getIdentifier(name, "string", context.getPackageName());
  }

  /**
   * Unlike the string helpers, this and the methods below have no null check and need a non-null
   * context.
   */
  public static int getViewId(Context context, String name) {
    return context.getResources().getIdentifier(name, "id", context.getPackageName());
  }

  public static int getDrawableId(Context context, String name) {
    return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
  }

  public static int getLayoutId(Context context, String name) {
    return context.getResources().getIdentifier(name, "layout", context.getPackageName());
  }

  public static int getStyleId(Context context, String name) {
    return context.getResources().getIdentifier(name, "style", context.getPackageName());
  }

  public static int getArrayId(Context context, String name) {
    return context.getResources().getIdentifier(name, "array", context.getPackageName());
  }

  public static int getColorId(Context context, String name) {
    return context.getResources().getIdentifier(name, "color", context.getPackageName());
  }
}
