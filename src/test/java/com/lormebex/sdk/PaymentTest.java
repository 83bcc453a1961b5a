/*
 * Drives the payment paths through GumpSDK.pay and GumpSDK.iap. Each call starts a
 * PaymentActivity, which the tests launch by hand. The outcome is read from three places: the
 * events list that purchaseRecorder fills, the URL the payment WebView loaded last, and the
 * request log of BackendServer. The page's JavaScript bridge, registered as "sdk", is called
 * directly to play the page's closeWin, webVer and payWithGP calls. InAppBillingService.setPaying
 * decides whether a Google Play purchase goes through. The last test covers PayChannel titles,
 * icons, support checks and its Parcel round trip.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.lormebex.sdk.UrlConfig.ParamKeys;
import com.lormebex.sdk.bean.PayChannel;
import com.lormebex.sdk.billing.GooglePayHelper;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.web.JSPay;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import vendor.backend.BackendServer;

/** Jobs 16, 17 and 22: web payment, Google Play purchase, payment channels. */
public class PaymentTest extends SdkTestBase {

    /**
     * The product holds a space and extraInfo holds an equals sign, so the URL test can check
     * their encoding as "+" and "%3D".
     */
    private static Bundle payInfo() {
        Bundle info = new Bundle();
        info.putString(ParamKeys.KEY_SERVER_ID, "s1");
        info.putString(ParamKeys.KEY_ROLE_ID, "r7");
        info.putString(ParamKeys.KEY_PRODUCT, "60 gems");
        info.putString(ParamKeys.KEY_EXTRA_INFO, "x=1");
        info.putString(ParamKeys.KEY_SESSION_KEY, "sk");
        info.putFloat(ParamKeys.KEY_AMOUNT, 0.99f);
        info.putString(ParamKeys.KEY_GP_SKU_ID, "gems60");
        return info;
    }

    /**
     * The WebView is found through the resource name "payment_web", resolved by ResourceUtils
     * against the activity.
     */
    private WebView page(PaymentActivity activity) {
        return activity.findViewById(ResourceUtils.getViewId(activity, "payment_web"));
    }

    /**
     * This is the object the activity registered on the WebView under "sdk", the name the page's
     * scripts call. It is cast to JSPay so the tests can call the page's entry points directly.
     */
    private JSPay bridge(PaymentActivity activity) {
        return (JSPay) shadowOf(page(activity)).getJavascriptInterface("sdk");
    }

    /**
     * Returns the parameters of the newest request logged at the path. When nothing was logged,
     * get(-1) throws IndexOutOfBoundsException.
     */
    private static JSONObject last(String path) throws Exception {
        List<JSONObject> found = requests(path);
        return found.get(found.size() - 1);
    }

    @Test
    public void payPageIsBuiltFromTheInfoAndItsCloseWinReportsCompletion() {
        init(BackendServer.APP_ID, BackendServer.APP_KEY);
        // This overload carries a user id, which must appear in the page URL as userId=1000042.
        GumpSDK.pay(game, payInfo(), "1000042", purchaseRecorder());
        PaymentActivity payment = launchNext(game, PaymentActivity.class);

        String url = shadowOf(page(payment)).getLastLoadedUrl();
        // The landscape setting from setUpSdk selects the "/v3/wide/p/index.do" path. appId and
        // appKey come from init, and serverId through extraInfo come from payInfo, in this fixed
        // order. Parameters after sessionKey are not checked.
        assertTrue(url, url.startsWith(UrlConfig.API_HOST + "/v3/wide/p/index.do?appId=10001&appKey=sdk-key-10001"
                + "&userId=1000042&channelId=1000&from=android&serverId=s1&roleId=r7&product=60+gems&extraInfo=x%3D1"));
        assertTrue(url, url.contains("&amount=0.99&isgp=false&sessionKey=sk"));

        // A non-empty first argument to closeWin counts as success. It is reported as "paid null"
        // and the activity finishes.
        bridge(payment).closeWin("ok", "", "");
        assertEquals("[init 0, paid null]", events.toString());
        assertTrue(payment.isFinishing());
    }

    @Test
    public void anEmptyResultOrBackCancels() {
        init(BackendServer.APP_ID, BackendServer.APP_KEY);
        // In portrait the expected page path is "/v3/p/index.do", without "/wide".
        GumpSDK.getSettings().setScreenLandscape(false);
        GumpSDK.pay(game, payInfo(), purchaseRecorder());
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The same intent is built into two separate activities. The first closes with an empty
        // result and the second is left by Back, so each one adds one "pay canceled".
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        assertTrue(shadowOf(page(payment)).getLastLoadedUrl().startsWith(UrlConfig.API_HOST + "/v3/p/index.do?"));
        bridge(payment).closeWin("", "1", "declined");

        PaymentActivity again = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        again.onBackPressed();
        assertEquals("[init 0, pay canceled, pay canceled]", events.toString());
        assertTrue(again.isFinishing());
    }

    @Test
    public void aResultLinkLoadsTheResultPage() {
        init(BackendServer.APP_ID, BackendServer.APP_KEY);
        GumpSDK.pay(game, payInfo(), purchaseRecorder());
        PaymentActivity payment = launchNext(game, PaymentActivity.class);

        payment.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gump://com.gump.sdk/GP9")));
        assertEquals(UrlConfig.API_HOST + "/v3/p/result.do?oid=GP9", shadowOf(page(payment)).getLastLoadedUrl());
    }

    @Test
    public void unpaidGooglePlayPurchaseIsReportedAndClosed() throws Exception {
        init(BackendServer.APP_ID, BackendServer.APP_KEY);
        // iap gets no user id argument. The order request must take it from GumpSDK.payParam,
        // which setUpSdk resets to null.
        GumpSDK.payParam = "1000042";
        GumpSDK.iap(game, payInfo(), purchaseRecorder());
        PaymentActivity payment = launchNext(game, PaymentActivity.class);
        // setUpSdk left setPaying(false), so no purchase is made. The activity is expected to
        // report a cancel and finish by itself, and the test polls until it does.
        waitFor(payment::isFinishing);

        assertEquals("[init 0, pay canceled]", events.toString());
        JSONObject order = last(UrlConfig.ORDER_GENERATE_PATH);
        assertEquals("gems60", order.getString(ParamKeys.KEY_GP_SKU_ID));
        assertEquals("1000042", order.getString(ParamKeys.KEY_USER_ID));
        assertFalse(order.getString(ParamKeys.KEY_GP_KEY).isEmpty());
    }

    @Test
    public void paidGooglePlayPurchaseIsCheckedThenCompleted() throws Exception {
        init(BackendServer.APP_ID, BackendServer.APP_KEY);
        // With paying on, the order id issued at ORDER_GENERATE_PATH must come back twice: in
        // onPurchaseCompleted, and as developerPayload inside the purchaseData sent to
        // GP_PAY_PATH.
        InAppBillingService.setPaying(true);
        GumpSDK.iap(game, payInfo(), purchaseRecorder());
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        waitFor(controller.get()::isFinishing);

        String orderId = last(UrlConfig.GP_PAY_PATH).getString("orderId");
        assertEquals("[init 0, paid " + orderId + "]", events.toString());
        assertTrue(last(UrlConfig.GP_PAY_PATH).getString("purchaseData").contains("\"developerPayload\":\"" + orderId + "\""));

        // Destroying the activity must clear GooglePayHelper.current and leave no receiver
        // registered for ACTION_PURCHASES_UPDATED.
        controller.destroy();
        assertNull(GooglePayHelper.current);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(InAppBillingService.ACTION_PURCHASES_UPDATED)));
    }

    @Test
    public void payPageBuysWithGooglePlayAndShowsTheResult() throws Exception {
        init(BackendServer.APP_ID, BackendServer.APP_KEY);
        GumpSDK.pay(game, payInfo(), "1000042", purchaseRecorder());
        PaymentActivity payment = launchNext(game, PaymentActivity.class);
        // hasGP follows the installed packages. It is false until a package named
        // com.android.vending is installed through the shadow package manager.
        assertFalse(bridge(payment).hasGP());
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(play);
        assertTrue(bridge(payment).hasGP());

        InAppBillingService.setPaying(true);
        // The page reports its version and then asks for a Google Play purchase with its own
        // price, SKU and currency. The expected outcome has four parts: an order carrying "1.49",
        // "USD" and the user id from pay; the result page for the paid order; the activity still
        // open; and no purchase callback.
        bridge(payment).webVer("2");
        bridge(payment).payWithGP("p60", "1.49", "gems60", "USD");
        waitFor(() -> shadowOf(page(payment)).getLastLoadedUrl().contains("/p/result.do"));

        JSONObject order = last(UrlConfig.ORDER_GENERATE_PATH);
        assertEquals("1.49", order.getString(ParamKeys.KEY_AMOUNT));
        assertEquals("1000042", order.getString(ParamKeys.KEY_USER_ID));
        assertEquals("USD", order.getString("currencyCode"));
        assertEquals(UrlConfig.API_HOST + "/v3/p/result.do?oid=" + last(UrlConfig.GP_PAY_PATH).getString("orderId"),
                shadowOf(page(payment)).getLastLoadedUrl());
        assertFalse(payment.isFinishing());
        assertEquals("[init 0]", events.toString());
    }

    @Test
    public void payChannelsHaveTitlesIconsSupportAndSurviveAParcel() {
        // CHANNEL_1024001 has no title or icon, which gives "" and 0. Neither GP nor PayPal counts
        // as supported in this test environment.
        PayChannel gp = new PayChannel();
        gp.type = PayChannel.CHANNEL_GP;
        PayChannel globe = new PayChannel();
        globe.type = PayChannel.CHANNEL_GLOBE;
        PayChannel unknown = new PayChannel();
        unknown.type = PayChannel.CHANNEL_1024001;
        assertEquals("Google Play", gp.getTitle(game));
        assertEquals("Coda Pay", globe.getTitle(game));
        assertEquals("", unknown.getTitle(game));
        assertEquals(ResourceUtils.getViewId(game, "item_gp"), gp.getIconRes(game));
        assertNotEquals(0, gp.getIconRes(game));
        assertEquals(0, unknown.getIconRes(game));
        assertFalse(PayChannel.isSupported(game, PayChannel.CHANNEL_GP));
        assertFalse(PayChannel.isSupported(game, PayChannel.CHANNEL_PAYPAL));

        // primary and secondary hold nested channels. The round trip must keep two levels of
        // nesting and leave an unset secondary null.
        gp.code = "gp";
        gp.label = "Play";
        gp.primary = globe;
        globe.secondary = unknown;
        Parcel parcel = Parcel.obtain();
        gp.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it is rewound to 0 before CREATOR
        // reads it.
        parcel.setDataPosition(0);
        PayChannel copy = PayChannel.CREATOR.createFromParcel(parcel);
        assertEquals("gp", copy.code);
        assertEquals("Play", copy.label);
        assertEquals(PayChannel.CHANNEL_GLOBE, copy.primary.type);
        assertEquals(PayChannel.CHANNEL_1024001, copy.primary.secondary.type);
        assertNull(copy.secondary);
    }
}
