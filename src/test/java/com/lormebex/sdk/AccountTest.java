/*
 * Robolectric tests that drive the SDK's sign-in screen through its views. They cover the
 * third-party list and its layout, the history popup, field checks for login, sign-up and password
 * reset, server refusals, guest play, auto login and its fallback, debug output, back navigation
 * and logout. Helpers from SdkTestBase start the screen, type and click by view name, and wait for
 * conditions. events lists the SDK's callbacks as text, such as "[init 0, login 1]".
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.passport.LoginCallback2;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.ui.ModifyPasswordFragment;
import com.lormebex.sdk.ui.SignInFragment;
import com.lormebex.sdk.ui.SignUpFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import vendor.backend.BackendServer;

/** Jobs 2 to 8 and 15: the sign-in screen and the account logins. */
public class AccountTest extends SdkTestBase {

    /**
     * Returns the fragment currently in the login_root container, which the tests check after each
     * navigation.
     */
    private Fragment shown() {
        return screen.getSupportFragmentManager().findFragmentById(ResourceUtils.getViewId(screen, "login_root"));
    }

    /**
     * Returns the sign-in fragment's root view, whose orientation shows which layout was picked.
     */
    private LinearLayout signInLayout() {
        return (LinearLayout) screen.getSupportFragmentManager().findFragmentByTag(SignInFragment.SIGN_IN_TAG).getView();
    }

    /**
     * Returns the text of the current screen's tv_error view, where both local and server errors
     * appear.
     */
    private String error() {
        return this.<TextView>view("tv_error").getText().toString();
    }

    private String string(String name) {
        return ResourceUtils.getString(screen, name);
    }

    /**
     * Creates an account by calling the registration endpoint with the device id "other", so the
     * screen starts with that account already known.
     */
    private static void register(String email, String password) throws Exception {
        fetch(UrlConfig.API_HOST + "/gump/reg.do?appId=" + BackendServer.APP_ID + "&appKey="
                + BackendServer.APP_KEY + "&deviceId=other&email=" + email + "&passwd=" + password);
    }

    @Test
    public void signInScreenShowsOneItemPerEnabledThirdPartyInThePickedLayout() {
        // Portrait mode plus four requested providers gives a vertical list. The fourth slot stays
        // hidden, and other_plat is visible because third parties are enabled.
        GumpSDK.getSettings().setScreenLandscape(false);
        GumpSDK.getSettings().requestThirdSupport(SDKSettings.THIRD_SUPPORT_FB | SDKSettings.THIRD_SUPPORT_GOOGLE
                | SDKSettings.THIRD_SUPPORT_LINE | SDKSettings.THIRD_SUPPORT_WECHAT);
        startScreen();

        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(SignInFragment.SIGN_IN_TAG));
        assertEquals(LinearLayout.VERTICAL, signInLayout().getOrientation());
        // WeChat is not installed here: three items
        assertEquals("Facebook", this.<TextView>view("text_login1").getText().toString());
        assertEquals("Google", this.<TextView>view("text_login2").getText().toString());
        assertEquals("LINE", this.<TextView>view("text_login3").getText().toString());
        assertEquals(View.VISIBLE, view("login3").getVisibility());
        assertEquals(View.GONE, view("login4").getVisibility());
        assertEquals(View.VISIBLE, view("other_plat").getVisibility());
    }

    @Test
    public void withNoThirdPartyTheHistoryPopupFillsTheEmail() {
        // With two history entries the popup has two rows, and row 1 holds the second address.
        GumpPreference.getInstance(game).addUserHistory("first@example.com");
        GumpPreference.getInstance(game).addUserHistory("second@example.com");
        startScreen();

        assertEquals(View.GONE, view("other_plat").getVisibility());
        assertEquals(LinearLayout.HORIZONTAL, signInLayout().getOrientation());
        click("drop_down");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(ResourceUtils.getViewId(screen, "history_list"));
        assertEquals(2, list.getAdapter().getCount());
        // Picking a row fills the username field and closes the popup.
        list.performItemClick(null, 1, 1);
        assertEquals("second@example.com", this.<TextView>view("username").getText().toString());
        assertFalse(popup.isShowing());

        type("username", "typed@example.com");
        // The address the user typed must survive a configuration change.
        rotateScreen();
        assertEquals("typed@example.com", this.<TextView>view("username").getText().toString());
    }

    @Test
    public void accountLoginChecksTheFieldsBeforeSending() throws Exception {
        startScreen();
        // Records a baseline count of login requests. None of the refused forms may add to it.
        int sent = requests("/gump/login.do").size();

        // Each input fails one check, in this order: the name tip for "a@b", the email format for
        // "not-an-email", and the password length for "short".
        type("username", "a@b");
        type("pwd", "secret1");
        click("gump_login");
        assertEquals(string("illegal_uname_tip"), error());

        type("username", "not-an-email");
        click("gump_login");
        assertEquals(string("invalid_email"), error());

        type("username", "player@example.com");
        type("pwd", "short");
        click("gump_login");
        assertEquals(string("illegal_pwd_tip"), error());

        type("pwd", "secret1");
        // Typing into the password field clears the error message.
        assertEquals("", error());
        assertEquals(sent, requests("/gump/login.do").size());
    }

    @Test
    public void accountLoginShowsTheServersRefusalsThenLogsIn() throws Exception {
        // The account is registered first, so a wrong password and an unknown email get different
        // server refusals.
        register("hero@example.com", "secret1");
        startScreen();

        type("username", "hero@example.com");
        type("pwd", "wrong-password");
        click("gump_login");
        // Server answers arrive later, so the test waits for the error text instead of asserting
        // at once.
        waitFor(() -> error().length() > 0);
        assertEquals(string("illegal_pwd_invalid"), error());

        type("username", "nobody@example.com");
        click("gump_login");
        waitFor(() -> error().length() > 0);
        assertEquals(string("illegal_user_not_exist"), error());

        type("username", "hero@example.com");
        type("pwd", "secret1");
        click("gump_login");
        waitFor(() -> user != null);
        // The same type number appears in the login event and in the saved login type.
        assertEquals("[init 0, login 1]", events.toString());
        assertEquals(user.getUid(), GumpSDK.payParam);
        assertFalse(user.getSessionKey().isEmpty());
        assertEquals(1, GumpPreference.getInstance(game).getLoginType());
        assertTrue(GumpPreference.getInstance(game).getUserHistory().contains("hero@example.com"));
        assertTrue(screen.isFinishing());
        assertTrue(logged("/gump/login.do").stream().allMatch(entry -> "https".equals(entry.optString("scheme"))));
    }

    @Test
    public void signUpChecksTheFieldsRefusesATakenEmailAndLogsIn() throws Exception {
        register("taken@example.com", "secret1");
        startScreen();
        click("gump_reg");
        assertTrue(shown() instanceof SignUpFragment);

        type("username", "new@example.com");
        type("pwd", "secret1");
        // A mismatched confirmation is refused locally, before any request is sent.
        type("confirm_pwd", "secret2");
        click("signup");
        assertEquals(string("illegal_confirm_pwd"), error());

        type("username", "taken@example.com");
        type("confirm_pwd", "secret1");
        click("signup");
        waitFor(() -> error().length() > 0);
        assertEquals(string("illegal_user_exist"), error());
        // After the refusal, no progress dialog may still be showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        type("username", "new@example.com");
        click("signup");
        waitFor(() -> user != null);
        assertEquals("[init 0, login 1]", events.toString());
        // The new address is saved as the quick user name.
        assertEquals("new@example.com", GumpPreference.getInstance(game).getQuickUname());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void debugSettingsToastAndLogAnUnexpectedLoginAnswer() {
        // With debug toasts and verbose logging on, Logger.logWithContext shows the raw response
        // both as a toast and as a DEBUG log line starting with "response:{".
        GumpSDK.getSettings().setDebugToast(true);
        SDKSettings.enableDebugLogging(true);
        startScreen();
        // Changed after startScreen, so only requests sent from here on carry the wrong key.
        GumpSDK.appKey = "not-the-key";
        type("username", "hero@example.com");
        type("pwd", "secret1");
        click("gump_login");
        waitFor(() -> error().length() > 0);

        assertEquals(string("login_fail"), error());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("response:{"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.DEBUG && log.msg.startsWith("response:{")));
    }

    @Test
    public void backFromSignUpReturnsToSignIn() {
        startScreen();
        click("gump_reg");
        click("btn_back");
        assertTrue(shown() instanceof SignInFragment);

        // A volume key must not end the screen. Only Back adds the canceled event.
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("[init 0]", events.toString());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("[init 0, canceled]", events.toString());
    }

    @Test
    public void guestPlayRegistersThenLogsIn() throws Exception {
        startScreen();
        // Guest play makes exactly one quick registration and one quick login for this device,
        // then saves a quick password.
        click("play");
        waitFor(() -> user != null);

        assertEquals("[init 0, login 4]", events.toString());
        String device = DeviceInfo.getDeviceId(game);
        assertEquals(1, requests("/quick/reg.do").stream().filter(p -> device.equals(p.optString("deviceId"))).count());
        assertEquals(1, requests("/quick/login.do").stream().filter(p -> device.equals(p.optString("deviceId"))).count());
        assertEquals(4, GumpPreference.getInstance(game).getLoginType());
        assertFalse(GumpPreference.getInstance(game).getQuickPwd().isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forgotPasswordResetsItAtTheServer() throws Exception {
        register("forgetful@example.com", "secret1");
        startScreen();
        // mod_pwd opens ModifyPasswordFragment in forgot mode, so the old password field is
        // hidden.
        click("mod_pwd");
        assertTrue(shown() instanceof ModifyPasswordFragment);
        assertEquals(View.GONE, view("old_pwd").getVisibility());

        // An unknown address is refused by the server, and the refusal appears as a toast rather
        // than in tv_error.
        type("username", "stranger@example.com");
        type("pwd", "newpass1");
        click("submit");
        waitFor(() -> string("illegal_user_not_exist").equals(ShadowToast.getTextOfLatestToast()));

        type("username", "forgetful@example.com");
        click("submit");
        waitFor(() -> string("mail_sent_success").equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> shown() instanceof SignInFragment);
        // Then queries the login endpoint directly with the new password and checks the raw
        // answer.
        assertTrue(fetch(UrlConfig.API_HOST + "/gump/login.do?appId=10001&appKey=sdk-key-10001"
                + "&email=forgetful@example.com&passwd=newpass1").contains("100000"));
    }

    @Test
    public void modifyPasswordChangesTheOneThatLogsIn() throws Exception {
        register("changer@example.com", "secret1");
        startScreen();
        PassportManager passport = PassportManager.getInstance(screen);
        final boolean[] changed = {false};
        // The callback only records success, so each request's outcome can be read after it ends.
        LoginCallback2 callback = (success, results) -> changed[0] = success;

        // A wrong old password produces a toast and leaves changed false.
        passport.modifyPassword(screen, "changer@example.com", "not-it", "secret2", callback);
        waitFor(() -> string("illegal_pwd_invalid").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(changed[0]);

        passport.modifyPassword(screen, "changer@example.com", "secret1", "secret2", callback);
        waitFor(() -> changed[0]);
        assertEquals(string("mod_pwd_success"), ShadowToast.getTextOfLatestToast());
        assertTrue(fetch(UrlConfig.API_HOST + "/gump/login.do?appId=10001&appKey=sdk-key-10001"
                + "&email=changer@example.com&passwd=secret2").contains("100000"));
    }

    @Test
    public void autoLoginLogsInAgainWithTheStoredAccount() throws Exception {
        register("regular@example.com", "secret1");
        GumpPreference prefs = GumpPreference.getInstance(game);
        // With a stored login type, name and password, the screen logs in again without any
        // clicks.
        prefs.setLoginType(1);
        prefs.setQuickUname("regular@example.com");
        prefs.setQuickPwd("secret1");
        startScreen();
        waitFor(() -> user != null);

        assertEquals("[init 0, login 1]", events.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedAutoLoginFallsBackToTheSignInScreen() {
        GumpPreference prefs = GumpPreference.getInstance(game);
        // The same stored login for an address that was never registered fails. The screen then
        // falls back to SignInFragment instead of finishing.
        prefs.setLoginType(1);
        prefs.setQuickUname("gone@example.com");
        prefs.setQuickPwd("secret1");
        startScreen();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(SignInFragment.SIGN_IN_TAG) != null);

        assertEquals("[init 0]", events.toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void logoutClearsTheLoginAndTheLastProvidersToken() {
        // The SDK is initialized without opening the screen, so logout runs against the game
        // context alone.
        init(BackendServer.APP_ID, BackendServer.APP_KEY);
        GumpPreference prefs = GumpPreference.getInstance(game);
        prefs.setLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
        prefs.setLastLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
        // The token is valid for 60000 ms, one minute, so only logout can make it disappear.
        FBAccessToken.setCurrentAccessToken(new FBAccessToken("fbtoken", new Date(System.currentTimeMillis() + 60000)));

        GumpSDK.logout(game);

        assertEquals(-1, prefs.getLoginType());
        assertNull(FBAccessToken.getCurrentAccessToken());
        assertEquals("[init 0, logout]", events.toString());

        // Logout clears the token of the last login type, so after switching that type to LINE the
        // LINE token is removed.
        prefs.setLastLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
        LineAccessToken.setCurrent(new LineAccessToken("Uuser", "line-token", "line-refresh", new Date()));
        GumpSDK.logout(game);
        assertNull(LineAccessToken.getCurrent());
    }
}
