/*
 * Base class for the Robolectric tests of the SDK. Before each test, setUpSdk starts
 * BackendServer, clears the SDK singletons and shared static fields, resets the settings, and
 * installs a login listener. That listener, init's callback and purchaseRecorder all append short
 * strings to events, so a test compares events.toString() with the expected sequence. Requests
 * finish on other threads, so waitFor runs the main looper and polls until a condition holds.
 * launchNext and launched build the activity that another one started. requests and logged read
 * the backend's request log over HTTP.
 */
package com.lormebex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.billing.GooglePayHelper;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.PassportManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vendor.backend.BackendServer;

/**
 * Runs each test as a game would: a fresh SDK state, the stand-in backend, and a game activity
 * whose listeners record what the SDK tells them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * All recorders share this list, in arrival order, for example "init 0", "login 5", "pay
     * canceled" or "failed -4".
     */
    protected final List<String> events = new ArrayList<>();
    protected GumpUser user;
    protected Activity game;

    @Before
    public void setUpSdk() throws Exception {
        // The static fields below are reset because an earlier test may have changed them.
        BackendServer.start();
        forgetProcessState();
        SDKSettings settings = GumpSDK.getSettings();
        settings.thirdSupportSpec = 0;
        settings.isScreenLandscape = true;
        settings.debugToast = false;
        SDKSettings.enableDebugLogging(false);
        // The REST client is pointed at the API host, which ServicesTest swaps for an unreachable
        // one.
        DefaultRestClient.baseUri = UrlConfig.API_HOST;
        GooglePayHelper.current = null;
        GooglePayHelper.receiver = null;
        // Google Play purchases are made only after a test calls setPaying(true).
        InAppBillingService.setPaying(false);
        GumpSDK.payParam = null;
        // onLoginSuccess also keeps the user, so tests can wait for user != null and then read its
        // uid.
        GumpSDK.userStateListener = new LoginStateListener() {
            public void onLoginSuccess(GumpUser u) {
                user = u;
                events.add("login " + u.getAccountType());
            }

            public void onLoginFailed(int code, String message) {
                events.add("failed " + code);
            }

            public void onLoginCanceled() {
                events.add("canceled");
            }

            public void onLogout() {
                events.add("logout");
            }
        };
        // A plain Activity acts as the game. It is the context passed to the SDK, and its shadow
        // shows which activities and services the SDK started.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Drops the SDK's singletons, as a new process would; what is stored stays. */
    protected static void forgetProcessState() throws Exception {
        // Each pair names a class and one of its static fields, which is set to null by
        // reflection. Preferences and tokens already written to storage are kept, so a later init
        // can load them again.
        for (Object[] field : new Object[][]{{PassportManager.class, "instance"}, {GumpPreference.class, "instance"},
                {GumpPreference.class, "userHistory"}, {AccessTokenManager.class, "instance"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    protected ContainerActivity screen;
    private ActivityController<ContainerActivity> screenController;

    /** init, then GumpSDK.start with no exchange due; the container it opens. */
    protected ContainerActivity startScreen() {
        init(BackendServer.APP_ID, BackendServer.APP_KEY);
        // Storing the current time as the exchange time keeps start from opening the exchange
        // window. The next activity the game starts is then the container.
        GumpPreference.getInstance(game).setExchangeTime(System.currentTimeMillis());
        GumpSDK.start(game);
        screenController = launched(game, ContainerActivity.class);
        screen = screenController.get();
        return screen;
    }

    /** Recreates the container, as a rotation does. */
    protected void rotateScreen() {
        // recreate destroys the old instance, so the field screen must be updated to the new one.
        // The controller stays valid for further rotations.
        screen = screenController.recreate().get();
        // An always-true condition idles the main looper once, running whatever the recreation
        // posted.
        waitFor(() -> true);
    }

    /**
     * The type parameter lets callers take the view as the exact class they need, for example
     * TextView in type.
     */
    protected <T extends View> T view(String name) {
        return screen.findViewById(ResourceUtils.getViewId(screen, name));
    }

    protected void type(String field, String text) {
        this.<TextView>view(field).setText(text);
    }

    protected void click(String name) {
        view(name).performClick();
        waitFor(() -> true);
    }

    /** A purchase callback that records what it hears. */
    protected PurchaseCallback purchaseRecorder() {
        return new PurchaseCallback() {
            public void onPurchaseCompleted(String orderId) {
                events.add("paid " + orderId);
            }

            public void onPurchaseCanceled() {
                events.add("pay canceled");
            }

            public void onPurchaseError(int code, String message) {
                events.add("pay error " + code);
            }
        };
    }

    protected void init(String appId, String appKey) {
        // Earlier init events are counted so the wait ends only on a new one. Otherwise a second
        // init in the same test would return at once on the first event.
        long inits = events.stream().filter(e -> e.startsWith("init ")).count();
        GumpSDK.init(game, appId, appKey, code -> events.add("init " + code));
        waitFor(() -> events.stream().filter(e -> e.startsWith("init ")).count() > inits);
    }

    /** Runs the main looper until the condition holds, while background requests go on. */
    protected static void waitFor(Callable<Boolean> condition) {
        try {
            // This gives up to 300 rounds with 20 ms sleeps, roughly 6 seconds, before failing
            // with "timed out". An exception from the condition fails the test as an
            // AssertionError.
            for (int i = 0; i < 300; i++) {
                // The main looper is idled before each check, so callbacks posted to it run before
                // the condition is read.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** Starts the activity that the given one asked for last, as Android would. */
    protected static <T extends Activity> T launchNext(Activity from, Class<T> type) {
        return launched(from, type).get();
    }

    private static <T extends Activity> ActivityController<T> launched(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The test fails if nothing was started or if the next intent targets another class.
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // launched only once.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("no " + type.getSimpleName() + " was started, but " + intent);
        }
        // setup takes the new activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected static String fetch(String url) throws Exception {
        // The "\A" delimiter makes the Scanner return the whole stream as one token. An empty body
        // gives "".
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** The parameters of the requests that the stand-in backend received at the path, oldest first. */
    protected static List<JSONObject> requests(String path) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject entry : logged(path)) {
            found.add(entry.getJSONObject("params"));
        }
        return found;
    }

    /** The stand-in backend's log entries (host, scheme, path, params) for the path, oldest first. */
    protected static List<JSONObject> logged(String path) throws Exception {
        // The backend serves its whole request log as a JSON array at "/_log". Entries are kept
        // only when their path matches exactly.
        JSONArray log = new JSONArray(fetch(UrlConfig.API_HOST + "/_log"));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < log.length(); i++) {
            if (log.getJSONObject(i).getString("path").equals(path)) {
                found.add(log.getJSONObject(i));
            }
        }
        return found;
    }

    /** Plays a provider's login page: the arguments its script hands to sdk.closeWin. */
    protected static String[] playLoginPage(String path) throws Exception {
        // The pattern needs the call written with no spaces between the quoted arguments. Each
        // lazy group takes one argument, and only the first match is used.
        Matcher m = Pattern.compile("sdk\\.closeWin\\(\"(.*?)\",\"(.*?)\",\"(.*?)\"\\);")
                .matcher(fetch(UrlConfig.API_HOST + path));
        if (!m.find()) {
            fail("no closeWin on " + path);
        }
        return new String[]{m.group(1), m.group(2), m.group(3)};
    }
}
