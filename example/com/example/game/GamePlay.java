/*
 * A Robolectric test that runs GameActivity and acts as the player on each SDK screen. next waits
 * for the activity the previous step started, builds it from its Intent, and makes it the shown
 * activity that view, type and tap work on. payPage takes the JSPay object that the pay WebView
 * registered as "sdk", and calling closeWin on it plays the page's script. The calls must come in
 * the order the screens open, because each next takes the oldest started activity.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.ExchangeWindow;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.web.JSPay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vendor.backend.BackendServer;

/**
 * Runs the example game under Robolectric against the stand-in backend, and plays the player: it
 * closes the day's banner, signs up on the SDK's screen, lets the pay page cancel, switches
 * account, signs in again and lets the pay page complete.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlay {

    /**
     * The activity most recently opened by next; view, type and tap all act on it.
     */
    private ActivityController<? extends Activity> shown;

    @Test
    public void play() throws Exception {
        // Started before the activity is built, because setup runs onCreate, which already calls
        // init.
        BackendServer.start();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        next(game, ExchangeWindow.class);
        say("the day's banner shows; the player closes it");
        tap("close");

        next(game, ContainerActivity.class);
        String email = "player@example.com";
        say("sign-in screen; the player taps register and signs up as " + email);
        tap("gump_reg");
        type("username", email);
        type("pwd", "secret12");
        type("confirm_pwd", "secret12");
        tap("signup");
        JSPay pay = payPage(game);
        say("pay page; the player leaves it without paying");
        // An empty first argument is the path the player takes to leave without paying; the "ok"
        // passed later is the paid path, as the say lines describe.
        pay.closeWin("", "", "");

        game.switchAccount();
        next(game, ContainerActivity.class);
        // The username is read from the field rather than typed, so only the password is entered
        // before signing in.
        say("sign-in screen again, with " + ((TextView) view("username")).getText() + "; the player types the password");
        type("pwd", "secret12");
        tap("gump_login");
        pay = payPage(game);
        say("pay page; the player pays");
        pay.closeWin("ok", "", "");
    }

    private JSPay payPage(Activity game) {
        PaymentActivity payment = next(game, PaymentActivity.class);
        WebView page = (WebView) view("payment_web");
        say("pay page opened: " + shadowOf(page).getLastLoadedUrl());
        // "sdk" is the name under which the pay page registered its JavaScript interface; the cast
        // expects a JSPay.
        return (JSPay) shadowOf(page).getJavascriptInterface("sdk");
    }

    /** Waits until the game starts the activity, then shows it. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // At most 500 rounds; each one drains the main looper and sleeps 20 ms, so the wait is
        // about ten seconds before it gives up. peek leaves the Intent queued.
        for (int i = 0; i < 500 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            idle();
        }
        // Removes the Intent from the queue, so the next wait looks for an activity started after
        // this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown = controller;
        return controller.get();
    }

    private View view(String name) {
        // The id is looked up by resource name on the shown activity, so a name missing from its
        // layout finds no view.
        return shown.get().findViewById(ResourceUtils.getViewId(shown.get(), name));
    }

    private void type(String name, String text) {
        ((TextView) view(name)).setText(text);
    }

    /** Taps the view; an activity that finishes goes away, as on a device. */
    private void tap(String name) {
        view(name).performClick();
        idle();
        if (shown.get().isFinishing()) {
            // A finishing activity is driven to destroyed, as the system would do, so its teardown
            // code runs before the next screen.
            shown.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The sleep gives background threads, such as the SDK's network tasks, time to post
            // their results to the main looper.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void say(String line) {
        System.out.println("[player] " + line);
    }
}
