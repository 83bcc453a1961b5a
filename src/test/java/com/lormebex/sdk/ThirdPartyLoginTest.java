/*
 * Tests the sign-in screen's third-party logins. Facebook, Google and Line go through web pages
 * shown in dialogs, VK through VK's own activity, and WeChat through the WeChat app and
 * WXCallbackActivity. SDKSettings.requestThirdSupport picks the providers, and startScreen opens
 * the container, whose first item is "login1". A web login is played by fetching the page from
 * BackendServer and handing the arguments of its closeWin call to the JSPassport bridge. Most
 * providers are tried twice: the first login stores a token and a login type, and a later tap or
 * start must log in again from that token without a page. The events list shows the account type
 * of each login.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.passport.wechat.WechatAccessToken;
import com.lormebex.sdk.ui.FbTokenRefreshDialog;
import com.lormebex.sdk.web.JSPassport;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import vendor.backend.BackendServer;

/** Jobs 9 to 14: the third-party logins. */
public class ThirdPartyLoginTest extends SdkTestBase {

    /**
     * Opens the sign-in screen with one provider, taps its item (the first), and plays the web login
     * page that the dialog with the tag shows; returns the ticket the page handed over.
     */
    private String loginByWebPage(int spec, String tag, String path) throws Exception {
        // Specs are bit flags, as the OR in another test shows. One flag gives one provider item
        // on the screen, and that item is "login1".
        GumpSDK.getSettings().requestThirdSupport(spec);
        startScreen();
        click("login1");
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // The dialog's root view is the WebView itself. Its last URL must be the provider's login
        // path on the API host.
        WebView page = (WebView) dialog.getView();
        assertEquals(UrlConfig.API_HOST + path, shadowOf(page).getLastLoadedUrl());

        // The page's closeWin arguments are replayed into the bridge. The logged-in user's uid
        // must equal the first argument, and the screen must finish.
        String[] closeWin = playLoginPage(path);
        ((JSPassport) shadowOf(page).getJavascriptInterface("sdk")).closeWin(closeWin[0], closeWin[1], closeWin[2]);
        waitFor(() -> user != null);
        assertEquals(closeWin[0], user.getUid());
        assertTrue(screen.isFinishing());
        // The second argument is returned so the caller can check the stored token against it.
        // Facebook compares its part before "_", and Google its part before "@".
        return closeWin[1];
    }

    /** Taps the first item on a new sign-in screen (the stored login put aside) and waits for it to close. */
    private void tapItemAgain() {
        // events is cleared so the caller sees only this round's "init 0" and login.
        events.clear();
        // A login type of -1 keeps startScreen from logging in by itself, so the tap on the item
        // has to do it.
        GumpPreference.getInstance(game).setLoginType(-1);
        startScreen();
        click("login1");
        waitFor(() -> screen.isFinishing());
    }

    @Test
    public void facebookAutoLoginWithNoTokenShowsOneRefreshDialogAcrossARotation() {
        // A stored Facebook login type with no current token must show an FbTokenRefreshDialog
        // tagged "fb_token_refresh".
        GumpPreference.getInstance(game).setLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
        startScreen();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("fb_token_refresh") instanceof FbTokenRefreshDialog);

        // After the container is recreated, exactly one such dialog must exist. A second show
        // would make the count two.
        rotateScreen();
        assertEquals(1, screen.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof FbTokenRefreshDialog).count());
    }

    @Test
    public void facebookLogsInByItsPageThenByTheStoredToken() throws Exception {
        // Account type 5 is Facebook by web, and the stored login type must say the same.
        String ticket = loginByWebPage(SDKSettings.THIRD_SUPPORT_FB, "fb", UrlConfig.FB2_LOGIN_PATH);
        assertEquals("[init 0, login 5]", events.toString());
        assertEquals(ticket.split("_")[0], FBAccessToken.getCurrentAccessToken().getToken());
        assertEquals(GumpPreference.ACCOUNT_TYPE_FB_WEB, GumpPreference.getInstance(game).getLoginType());

        // The second tap must log in as type 5 again, from the stored token.
        tapItemAgain();
        assertEquals("[init 0, login 5]", events.toString());
    }

    @Test
    public void refusedFacebookAndGoogleTokensAreDropped() {
        GumpSDK.getSettings().requestThirdSupport(SDKSettings.THIRD_SUPPORT_FB | SDKSettings.THIRD_SUPPORT_GOOGLE);
        // Both tokens are valid for one more minute but unknown to the backend. Tapping each item
        // must clear that token and report no login, failure or cancel, and the screen stays open.
        Date later = new Date(System.currentTimeMillis() + 60000);
        FBAccessToken.setCurrentAccessToken(new FBAccessToken("unknown", later));
        GoogleAccessToken.setCurrent(new GoogleAccessToken("unknown", later));
        startScreen();
        click("login1");
        waitFor(() -> FBAccessToken.getCurrentAccessToken() == null);
        click("login2");
        waitFor(() -> GoogleAccessToken.getCurrent() == null);

        assertEquals("[init 0]", events.toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void googleLogsInByItsPageThenByTheStoredToken() throws Exception {
        // Account type 8 is Google. A new screen then logs in by itself from the stored type and
        // token, with no tap.
        String ticket = loginByWebPage(SDKSettings.THIRD_SUPPORT_GOOGLE, "google", UrlConfig.GOOGLE_LOGIN_PATH);
        assertEquals("[init 0, login 8]", events.toString());
        assertEquals(ticket.split("@")[0], GoogleAccessToken.getCurrent().getToken());

        events.clear();
        startScreen();
        waitFor(() -> screen.isFinishing());
        assertEquals("[init 0, login 8]", events.toString());
        assertEquals(8, GumpPreference.getInstance(game).getLoginType());
    }

    @Test
    public void lineLogsInByItsPageThenRefreshesAnExpiredToken() throws Exception {
        // Account type 10 is Line.
        loginByWebPage(SDKSettings.THIRD_SUPPORT_LINE, "line", UrlConfig.LINE_LOGIN_PATH);
        assertEquals("[init 0, login 10]", events.toString());
        LineAccessToken token = LineAccessToken.getCurrent();
        // The same user, token and refresh token are kept, but the expiry is set an hour in the
        // past.
        LineAccessToken.setCurrent(new LineAccessToken(token.getUserId(), token.getToken(), token.getRefreshToken(),
                new Date(System.currentTimeMillis() - 3600 * 1000)));

        tapItemAgain();
        assertEquals("[init 0, login 10]", events.toString());
        // The refresh sends only refreshToken to LINE_CHECK_PATH. The new current token must
        // differ from the old one and must not be expired.
        List<JSONObject> checks = requests(UrlConfig.LINE_CHECK_PATH);
        JSONObject check = checks.get(checks.size() - 1);
        assertEquals(token.getRefreshToken(), check.getString("refreshToken"));
        assertFalse(check.has("accessToken"));
        assertNotEquals(token.getToken(), LineAccessToken.getCurrent().getToken());
        assertFalse(LineAccessToken.getCurrent().isExpired());
    }

    @Test
    public void vkLoginGoesThroughVksActivityOrStraightWithACurrentToken() throws Exception {
        GumpSDK.getSettings().requestThirdSupport(SDKSettings.THIRD_SUPPORT_VK);
        startScreen();
        // Logging VK out makes the tap open VK's activity for a result instead of using a current
        // token.
        VKSdk.logout();
        click("login1");
        Intent vk = shadowOf(screen).getNextStartedActivityForResult().intent;
        // VK's login screen keeps the token it got, then answers OK
        VKAccessToken.tokenFromUrlString("access_token=vk1&user_id=77&expires_in=0").save();
        // Replaying RESULT_OK for that intent makes the screen take the saved token for user 77
        // and log in as type 6.
        shadowOf(screen).receiveResult(vk, Activity.RESULT_OK, null);
        waitFor(() -> user != null);
        assertEquals("[init 0, login 6]", events.toString());
        assertTrue(screen.isFinishing());

        // On the second tap the saved token is current, so the login goes straight to
        // VK_LOGIN_PATH with vkId "77" and from "android".
        tapItemAgain();
        assertEquals("[init 0, login 6]", events.toString());
        List<JSONObject> logins = requests(UrlConfig.VK_LOGIN_PATH);
        assertEquals("77", logins.get(logins.size() - 1).getString("vkId"));
        assertEquals("android", logins.get(logins.size() - 1).getString("from"));
    }

    @Test
    public void weChatShowsWhenInstalledAndItsAnswerLogsIn() throws Exception {
        GumpSDK.getSettings().requestThirdSupport(SDKSettings.THIRD_SUPPORT_WECHAT);
        startScreen();
        // The WeChat item stays GONE until a com.tencent.mm package signed with WECHAT_CERTIFICATE
        // is installed. The screen is then started again to show it.
        assertEquals(View.GONE, view("login1").getVisibility());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(WECHAT_CERTIFICATE)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        startScreen();
        click("login1");
        // The started activity is read from the application's shadow and must belong to the WeChat
        // package.
        assertEquals("com.tencent.mm", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getComponent().getPackageName());

        WXCallbackActivity callback = Robolectric.buildActivity(WXCallbackActivity.class).setup().get();
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        // The answer carries ERR_OK and a code made different on each run with System.nanoTime.
        // onResp must log in as type 9 and finish the callback activity.
        answer.code = "wxcode-" + System.nanoTime();
        callback.onResp(answer);
        waitFor(() -> user != null);
        // Each startScreen runs init, which gives two "init 0" events before the login.
        assertEquals("[init 0, init 0, login 9]", events.toString());
        assertEquals(9, GumpPreference.getInstance(game).getLoginType());
        assertTrue(callback.isFinishing());

        // the stored token is checked at the server
        events.clear();
        // start runs without a new init. The container must log in from the stored WeChat token
        // with no tap, and the check request must carry the current openId.
        GumpSDK.start(game);
        screen = launchNext(game, ContainerActivity.class);
        waitFor(() -> screen.isFinishing());
        assertEquals("[login 9]", events.toString());
        assertEquals(WechatAccessToken.getCurrent().getOpenId(),
                requests(UrlConfig.WECHAT_CHECK_PATH).get(requests(UrlConfig.WECHAT_CHECK_PATH).size() - 1).getString("openId"));
    }

    @Test
    public void weChatCancelAndErrorReachTheListener() {
        init(BackendServer.APP_ID, BackendServer.APP_KEY);
        BaseResp canceled = new SendAuth.Resp();
        // ERR_USER_CANCEL must reach onLoginCanceled and finish the callback activity.
        // ERR_AUTH_DENIED must reach onLoginFailed with code -4.
        canceled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WXCallbackActivity callback = Robolectric.buildActivity(WXCallbackActivity.class).setup().get();
        callback.onResp(canceled);
        assertTrue(callback.isFinishing());

        BaseResp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        Robolectric.buildActivity(WXCallbackActivity.class).setup().get().onResp(denied);
        assertEquals("[init 0, canceled, failed -4]", events.toString());
    }

    @Test
    public void rememberedTokensAreBackAfterANewInit() throws Exception {
        init(BackendServer.APP_ID, BackendServer.APP_KEY);
        // A Line token with a future expiry and a Facebook token with a null expiry are set. After
        // the singletons are dropped and init runs again, both must be loaded back, and no Google
        // token appears since none was set.
        LineAccessToken.setCurrent(new LineAccessToken("Uuser", "line-token", "line-refresh", new Date(System.currentTimeMillis() + 60000)));
        FBAccessToken.setCurrentAccessToken(new FBAccessToken("fb-token", null));

        forgetProcessState();
        init(BackendServer.APP_ID, BackendServer.APP_KEY);

        assertEquals("line-refresh", LineAccessToken.getCurrent().getRefreshToken());
        assertEquals("fb-token", FBAccessToken.getCurrentAccessToken().getToken());
        assertNull(GoogleAccessToken.getCurrent());
    }

    /** The signing certificate of the WeChat app, which the WeChat SDK checks before it talks to it. */
    private static final String WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
}
