/*
 * Runs as a background service that polls the server for push messages, shows each one as a
 * notification, records its id and sends an acknowledgement. A single-thread scheduler runs
 * pollTask, and each run reschedules itself at the end, forming a chain that starts one interval
 * after onCreate. pollIntervalMillis is shared state that the messages themselves can change.
 * START_STICKY asks the system to restart the service after it is killed; binding is not
 * supported.
 */
package com.lormebex.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lormebex.sdk.bean.PushMessage;
import com.lormebex.sdk.http.ApiHeaders;
import com.lormebex.sdk.http.ApiResponse;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.Logger;
import com.lormebex.sdk.notify.NotificationBuilder;
import com.lormebex.sdk.parser.MessageFetcher;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushService extends Service {

    private ScheduledExecutorService executor;
    /**
     * The interval is in milliseconds and is replaced by each received message's interval value.
     */
    private long pollIntervalMillis = 15 * 60 * 1000; // 15 minutes by default.
    private NotificationManager nm;

    public PushService() {
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // There is no immediate poll; the first fetch happens a full interval after creation.
        // Because of that delay, nm is set before pollTask first reads it.
        executor.schedule(pollTask, pollIntervalMillis, TimeUnit.MILLISECONDS);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // shutdownNow also cancels the pending next poll, which ends the chain.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            MessageFetcher fetcher = new MessageFetcher(getApplicationContext());
            List<PushMessage> messages = fetcher.fetchMessages();
            if (messages != null) {
                NotificationBuilder notificationBuilder = new NotificationBuilder();
                for (PushMessage message : messages) {
                    // The last message in the list decides the next delay. For intervals of 600000
                    // and then 1800000, the next poll is 30 minutes away. An empty or null list
                    // keeps the previous interval.
                    pollIntervalMillis = message.interval;
                    final Notification notification = notificationBuilder.build(
                            getApplicationContext(), message);
                    if (notification == null)
                        continue;
                    try {
                        // The notification id is the message id plus one, so the same message id
                        // replaces its earlier notification.
                        nm.notify(message.id + 1, notification);
                        GumpPreference.getInstance(getApplicationContext())
                                .addPushId(message.id + "");

                        // Each displayed message starts its own acknowledgement thread, so a batch
                        // of three sends three pings.
                        sendPushAck();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            executor.schedule(pollTask, pollIntervalMillis,
                    TimeUnit.MILLISECONDS);
        }
    };

    private void sendPushAck() {
        new Thread() {
            @Override
            public void run() {
                // Uses the ping host and path, with a fresh ApiHeaders that takes the place of the
                // headers create set.
                DefaultRestClient client = DefaultRestClient.create(UrlConfig.PB_HOST);
                client.setHeaders(new ApiHeaders());
                ApiResponse resp = client.request(UrlConfig.PING_PATH)
                        .addParam("sdk_app_id", GumpSDK.appId)
                        .addParam("event", "push_ack")
                        .addParam("device_id", DeviceInfo.getDeviceId(getApplicationContext()))
                        .execute();

                Logger.debug("Acme PushService", UrlConfig.PING_PATH + "," + resp.getRawResponse());
            }
        }.start();
    }

}
