/*
 * Covers the SDK parts that run beside login and payment. These are GumpSDK.checkRisk, the
 * PushService poll, the exchange window that GumpSDK.start may open before the login container,
 * and the WebFragment and LoginContainerFragment inside a plain FragmentActivity. Each test calls
 * init against BackendServer where needed, then drives the part directly: it runs pollTask, calls
 * the WebViewClient, and builds activities from started intents. It then checks events, posted
 * notifications, loaded URLs and the backend's request log.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.ui.LoginContainerFragment;
import com.lormebex.sdk.ui.SignInFragment;
import com.lormebex.sdk.ui.WebFragment;
import com.lormebex.sdk.web.JSPassport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import vendor.backend.BackendServer;

/** Jobs 18 to 21: risk switch, push messages, exchange window, web fragment and old container. */
public class ServicesTest extends SdkTestBase {

    @Test
    public void riskSwitchGivesTheServersBoolean() {
        // The two registered apps are expected to get different answers from the backend: true for
        // the first and false for the second.
        for (String[] app : new String[][]{{BackendServer.APP_ID, BackendServer.APP_KEY},
                {BackendServer.APP_ID_2, BackendServer.APP_KEY_2}}) {
            init(app[0], app[1]);
            GumpSDK.checkRisk(game, result -> events.add("risk " + result));
            // Each init adds "init 0" first, so the newest event is a risk result only once this
            // round's check has answered.
            waitFor(() -> events.get(events.size() - 1).startsWith("risk"));
        }
        assertEquals("[init 0, risk true, init 0, risk false]", events.toString());

        // no JSON answer (here no answer at all): no result, and no crash
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // checkRisk runs on AsyncTask's thread pool. The test waits until the pool is idle and
        // notes its completed count, so it can tell when the failing request has ended.
        waitFor(() -> pool.getActiveCount() == 0);
        long done = pool.getCompletedTaskCount();
        // Names under the reserved ".invalid" domain never resolve, so this check gets no answer
        // at all.
        DefaultRestClient.baseUri = "https://offline.invalid";
        GumpSDK.checkRisk(game, result -> events.add("risk " + result));
        waitFor(() -> pool.getCompletedTaskCount() > done);
        waitFor(() -> true);
        // The count is still four: the failed check must report nothing and must not throw.
        assertEquals(4, events.size());
    }

    @Test
    public void pushPollPostsCustomViewMessagesAcksAndSendsTheirIdsBack() throws Exception {
        init(BackendServer.APP_ID, BackendServer.APP_KEY);
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create();
        PushService service = controller.get();
        String device = DeviceInfo.getDeviceId(game);

        // pollTask runs on the test thread, outside the service's schedule. The notification and
        // the stored ids can be checked as soon as it returns, but the ping request is waited for.
        service.pollTask.run();
        List<Notification> posted = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertNotNull(posted.get(0).contentView);
        // Shown message ids are stored as a comma-prefixed list, so message 1 gives ",1".
        assertEquals(",1", GumpPreference.getInstance(game).getPushIds());
        waitFor(() -> requests("/ping").stream().anyMatch(p -> device.equals(p.optString("device_id"))));
        // The private interval is read by reflection. After a poll it must be 600000 ms, which is
        // ten minutes.
        Field interval = PushService.class.getDeclaredField("pollIntervalMillis");
        interval.setAccessible(true);
        assertEquals(600000L, interval.getLong(service));

        // The second poll must send the stored ids ",1" back and must not post message 1 again,
        // leaving one notification.
        service.pollTask.run();
        List<JSONObject> polls = requests("/v2/message/getMessage.do");
        assertEquals(",1", polls.get(polls.size() - 1).getString("ids"));
        assertEquals(1, shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());

        // a stopped service polls no more
        controller.destroy();
        // destroy must shut down the service's private executor, read here by reflection.
        Field executor = PushService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        assertTrue(((ExecutorService) executor.get(service)).isShutdown());
    }

    @Test
    public void exchangeWindowShowsTheBannerAndItsTapOpensTheDownload() {
        init(BackendServer.APP_ID, BackendServer.APP_KEY);
        GumpSDK.start(game);
        // start opens the window only after an answer arrives, so the test polls until some
        // activity has been started.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        ActivityController<ExchangeWindow> controller = Robolectric.buildActivity(ExchangeWindow.class,
                shadowOf(game).getNextStartedActivity()).setup();
        // Recreating the window must not start anything, for example a second window or the
        // container.
        controller.recreate();
        assertNull(shadowOf(game).peekNextStartedActivity());
        ExchangeWindow window = controller.get();
        ImageView banner = window.findViewById(ResourceUtils.getViewId(window, "web"));
        assertNotNull(banner.getDrawable());

        // The tap must open the download link with the device id appended and finish the window.
        // Once the window is destroyed, the game's next started activity must be the
        // ContainerActivity.
        banner.performClick();
        Intent download = shadowOf(window).getNextStartedActivity();
        assertEquals("https://ad.vendor.example/download.do?app=demo&deviceId=" + DeviceInfo.getDeviceId(game),
                download.getDataString());
        assertTrue(window.isFinishing());
        controller.destroy();
        launchNext(game, ContainerActivity.class);
    }

    @Test
    public void withNoBannerTheLoginScreenOpensAtOnce() {
        // The second app's answer has no banner, so start goes straight to the container.
        init(BackendServer.APP_ID_2, BackendServer.APP_KEY_2);
        GumpSDK.start(game);
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        launchNext(game, ContainerActivity.class);
    }

    @Test
    public void webFragmentLoadsItsUrlWithTheBridgeAndTheContainerHoldsSignIn() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = controller.get();
        WebFragment web = new WebFragment();
        Bundle args = new Bundle();
        args.putString(UrlConfig.ParamKeys.KEY_URL, "https://api.vendor.example/v3/p/index.do");
        web.setArguments(args);
        LoginContainerFragment container = new LoginContainerFragment();
        // commitNow attaches both fragments at once. After the looper idles, their views and the
        // container's child fragment exist.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, web)
                .add(android.R.id.content, container).commitNow();
        waitFor(() -> true);

        WebView page = web.getView().findViewById(ResourceUtils.getViewId(host, "mycard_web"));
        assertEquals("https://api.vendor.example/v3/p/index.do", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("sdk") instanceof JSPassport);
        // The client keeps links on the page's host inside the WebView. A link to another host
        // leaves the last URL as it was and starts an activity with that URL as its data.
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.shouldOverrideUrlLoading(page, "https://api.vendor.example/v3/p/next.do");
        assertEquals("https://api.vendor.example/v3/p/next.do", shadowOf(page).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(page, "https://elsewhere.example/");
        assertEquals("https://api.vendor.example/v3/p/next.do", shadowOf(page).getLastLoadedUrl());
        assertEquals("https://elsewhere.example/", shadowOf(host).getNextStartedActivity().getDataString());
        // The container is expected to show a SignInFragment in its child view named "container".
        Fragment signIn = container.getChildFragmentManager().findFragmentById(ResourceUtils.getViewId(host, "container"));
        assertTrue(signIn instanceof SignInFragment);

        // recreated, the container still hands activity results to its sign-in screen
        host = controller.recreate().get();
        container = (LoginContainerFragment) host.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LoginContainerFragment).findFirst().get();
        // After recreation the restored container must pass a canceled result with null data to
        // its sign-in screen without throwing.
        container.onActivityResult(1, Activity.RESULT_CANCELED, null);
    }
}
