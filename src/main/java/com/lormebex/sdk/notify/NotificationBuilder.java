/*
 * Builds Android notifications from push messages. build accepts only custom-view messages and
 * starts from an empty notification. applyStyle then sets the icon, the auto-cancel flag and a
 * RemoteViews layout, which fillRemoteViews fills in. buildContentIntent adds a tap action that
 * launches the app. Layout, view and drawable ids are looked up by name through ResourceUtils, so
 * they resolve against the host app's resources.
 */
package com.lormebex.sdk.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.lormebex.sdk.bean.PushMessage;
import com.lib.image.cache.download.ImageDownloader;

public class NotificationBuilder {

  private static final String TAG = "NotificationBuilder";
  /**
   * Created on the first getInstance call and reused after that.
   */
  private static NotificationBuilder instance = null;
  public static final int TYPE_CUSTOM_VIEW = 0x1;
  public static final int TYPE_STANDARD = 0x2;
  public static final int STYLE_BIG_PICTURE = 0x1;
  public static final int STYLE_SMALL = 0x2;


  public static NotificationBuilder getInstance() {
    if (instance == null) {
      instance = new NotificationBuilder();
    }
    return instance;
  }

  @SuppressLint("NewApi")
  public Notification build(Context context, PushMessage message) {
    // Any other type, TYPE_STANDARD included, gives null, so callers must handle a missing
    // notification.
    if (message.type != TYPE_CUSTOM_VIEW)
      return null;

    // Starts from an empty compat notification; applyStyle then sets its icon, flags and content
    // view directly on its public fields.
    Notification notification = new NotificationCompat.Builder(context).build();

    applyStyle(context, notification, message);
    notification.contentIntent = buildContentIntent(context, message);

    return notification;
  }

  /**
   * Tapping the notification opens the app's launch activity. FLAG_ONE_SHOT lets the intent fire
   * once. The message id as request code gives each notification its own PendingIntent.
   */
  private PendingIntent buildContentIntent(Context context, PushMessage message) {
    // getLaunchIntentForPackage returns null when the package has no launcher activity.
    return PendingIntent.getActivity(context, message.id,
        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_ONE_SHOT);
  }

  @SuppressLint("NewApi")
  private void applyStyle(Context context, Notification notification, PushMessage message) {

    ImageDownloader imageDownloadManager = new ImageDownloader(context);
    imageDownloadManager.setCacheEnabled(true);

    //初始化推送icon
    ApplicationInfo applicationInfo = context.getApplicationInfo();
    //通知栏icon在5.0中的背景应该是透明的，因此在5.0以下的环境中
    //使用应用的icon。否则，使用gump_push_icon。
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      notification.icon = applicationInfo.icon;
    } else {
      notification.icon = ResourceUtils.getDrawableId(context, "gump_push_icon");
      // getIdentifier returns 0 when the drawable is absent, so the app icon is used instead.
      if (notification.icon == 0) {
        notification.icon = applicationInfo.icon;
      }
    }
    //删除提醒
    notification.flags = Notification.FLAG_AUTO_CANCEL;


    switch (message.type) {
      case TYPE_CUSTOM_VIEW: {
        // The layout custom_notification must contain views named icon, title and desc, because
        // fillRemoteViews looks them up by those names.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), ResourceUtils.getLayoutId(context, "custom_notification"));
        notification.contentView = remoteViews;
        fillRemoteViews(context, message, remoteViews);
        break;
      }
      case TYPE_STANDARD: {
        break;
      }
    }

  }

  /**
   * 填充自定义通知视图
   */
  private void fillRemoteViews(Context context, PushMessage message, RemoteViews remoteViews) {

    ApplicationInfo applicationInfo = context.getApplicationInfo();
    // The image view always shows the app's own icon, whatever status-bar icon applyStyle chose.
    remoteViews.setImageViewResource(ResourceUtils.getViewId(context, "icon"), applicationInfo.icon);
    remoteViews.setTextViewText(ResourceUtils.getViewId(context, "title"), message.title);
    remoteViews.setTextViewText(ResourceUtils.getViewId(context, "desc"), message.message);

  }
}
