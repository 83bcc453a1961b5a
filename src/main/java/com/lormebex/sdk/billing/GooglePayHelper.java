/*
 * Runs one Google Play in-app purchase in three steps. It asks the server for an order, asks
 * billing to buy that order, then sends the returned purchase data for verification and consumes
 * the purchase. The two constructors choose the source of the order: either a pay Bundle from the
 * game or the pay page's product, price and order query; orderRequest branches on whether payInfo
 * is null. The static current and receiver route billing's broadcast back to the live helper. With
 * a WebView set, success loads the result page and failure leaves the page open; without one, the
 * activity finishes.
 */
package com.lormebex.sdk.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.UrlConfig;
import com.lormebex.sdk.UrlConfig.ParamKeys;
import com.lormebex.sdk.bean.PayChannel;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.http.ApiRequest;
import com.lormebex.sdk.http.ApiResponse;
import com.lormebex.sdk.notify.Logger;
import com.lormebex.sdk.parser.LoginResponseParser;

import org.json.JSONObject;

/**
 * A Google Play purchase: the order is made at the server, Google Play billing is asked, and a paid
 * purchase is checked at the server, then consumed. GumpSDK.iap starts it from its pay info and
 * tells the callback; the pay page's payWithGP starts it with the page's order and shows the
 * result page when paid.
 */
public class GooglePayHelper {

    private static final String TAG = "GooglePayHelper";
    /**
     * Both handleActivityResult's check and the receiver's forwarded call use this code, so
     * results with any other request code are ignored.
     */
    public static final int REQUEST_CODE = 10001;

    /** The purchase under way, which PaymentActivity hands its activity results to. */
    public static GooglePayHelper current;
    /** Takes Google Play's answers; PaymentActivity unregisters it. */
    public static BroadcastReceiver receiver;

    private final PaymentActivity activity;
    private String googleKey;
    private Bundle payInfo;
    private String productId;
    private String sku;
    private String price;
    private String currencyCode;
    /**
     * Set only by the page constructor; orderRequest appends price to it, so it must end with the
     * amount key.
     */
    private String orderQuery;
    private String webVer;
    /**
     * Whether this is set decides what end and a verified purchase do: stay on the page or finish
     * the activity.
     */
    private WebView webView;
    private PurchaseCallback callback;
    private InAppBillingService billing;
    /**
     * Set from the order response, then sent with the billing purchase, the verify request and the
     * completed callback.
     */
    private String orderId;
    /**
     * Holds the latest request only, so dispose cancels whichever of the order or verify step is
     * running.
     */
    private AsyncTask<Void, Void, ApiResponse> task;

    public GooglePayHelper(PaymentActivity activity, String googleKey, Bundle payInfo) {
        this.activity = activity;
        this.googleKey = googleKey;
        this.payInfo = payInfo;
        this.sku = payInfo.getString(ParamKeys.KEY_GP_SKU_ID);
    }

    /**
     * @param orderQuery the pay page's order query, ending with "amount="
     */
    public GooglePayHelper(PaymentActivity activity, String productId, String sku, String price,
                           String currencyCode, String orderQuery, String webVer) {
        this.activity = activity;
        this.productId = productId;
        this.sku = sku;
        this.price = price;
        this.currencyCode = currencyCode;
        this.orderQuery = orderQuery;
        this.webVer = webVer;
    }

    public void setCallback(PurchaseCallback callback) {
        this.callback = callback;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void start() {
        startPayment();
    }

    public void startPayment() {
        // Replaces any earlier helper, so from here on billing broadcasts reach only this
        // purchase.
        current = this;
        billing = InAppBillingService.bind(activity);
        // The receiver is made and registered only while the static is null; later helpers reuse
        // it, because it reads current when a broadcast comes in.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (current != null) {
                        // A broadcast counts as an OK result for REQUEST_CODE, so the response
                        // code inside the Intent decides between verify, cancel and error.
                        current.handleActivityResult(REQUEST_CODE, Activity.RESULT_OK, intent);
                    }
                }
            };
            activity.registerReceiver(receiver, new IntentFilter(InAppBillingService.ACTION_PURCHASES_UPDATED));
        }
        task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                // Runs on a background thread; onPostExecute then runs on the main thread, where
                // billing and the callbacks are called.
                return orderRequest().addParam(ParamKeys.KEY_PAYMENT, PayChannel.CHANNEL_GP)
                        .addParam(ParamKeys.KEY_GP_SKU_ID, sku).execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                JSONObject body = (JSONObject) response.getResult();
                Logger.debug(TAG, UrlConfig.ORDER_GENERATE_PATH + "==>" + body);
                if (body != null && body.optInt(ParamKeys.KEY_CODE) == LoginResponseParser.CODE_SUCCESS) {
                    orderId = body.optJSONObject("data").optString(ParamKeys.KEY_ORDER_ID);
                    billing.purchase(sku, orderId);
                } else {
                    // A null body or any code other than success ends the purchase before billing
                    // is asked.
                    fail(-1, "Can't generate the order.");
                }
            }
        };
        task.execute();
    }

    private ApiRequest orderRequest() {
        DefaultRestClient client = DefaultRestClient.createDefault();
        // Only the page constructor leaves payInfo null. Example: an orderQuery ending "amount="
        // with price "0.99" gives a path ending "amount=0.99".
        if (payInfo == null) {
            // the page's query already holds the game's order; the page's price is its amount
            return client.request(UrlConfig.ORDER_GENERATE_PATH + orderQuery + price)
                    .addParam("productId", productId)
                    .addParam("currencyCode", currencyCode)
                    .addParam("webVer", webVer);
        }
        return client.request(UrlConfig.ORDER_GENERATE_PATH)
                .addParam(ParamKeys.KEY_APP_ID, GumpSDK.appId)
                .addParam(ParamKeys.KEY_APP_KEY, GumpSDK.appKey)
                .addParam(ParamKeys.KEY_USER_ID, GumpSDK.payParam)
                .addParam(ParamKeys.KEY_CHANNEL_ID, GumpSDK.channelId)
                .addParam(ParamKeys.KEY_FROM, "android")
                .addParam(ParamKeys.KEY_SERVER_ID, payInfo.getString(ParamKeys.KEY_SERVER_ID))
                .addParam(ParamKeys.KEY_ROLE_ID, payInfo.getString(ParamKeys.KEY_ROLE_ID))
                .addParam(ParamKeys.KEY_PRODUCT, payInfo.getString(ParamKeys.KEY_PRODUCT))
                .addParam(ParamKeys.KEY_EXTRA_INFO, payInfo.getString(ParamKeys.KEY_EXTRA_INFO))
                .addParam(ParamKeys.KEY_SESSION_KEY, payInfo.getString(ParamKeys.KEY_SESSION_KEY))
                .addParam(ParamKeys.KEY_AMOUNT, payInfo.getFloat(ParamKeys.KEY_AMOUNT))
                .addParam(ParamKeys.KEY_GP_KEY, googleKey);
    }

    /**
     * Takes Google Play's answer to the purchase.
     *
     * @return whether the result belonged to this purchase
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        // A null Intent counts as a user cancel; an Intent without RESPONSE_CODE counts as OK.
        int response = data == null ? InAppBillingService.RESULT_USER_CANCELED
                : data.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == InAppBillingService.RESULT_OK) {
            verify(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA));
        } else if (resultCode == Activity.RESULT_CANCELED || response == InAppBillingService.RESULT_USER_CANCELED) {
            if (callback != null) {
                callback.onPurchaseCanceled();
            }
            end();
        } else {
            // For example, RESULT_OK with a non-OK billing response; that code is passed to
            // onPurchaseError.
            fail(response, "Google Play billing error " + response);
        }
        return true;
    }

    private void verify(final String purchaseData) {
        task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return DefaultRestClient.createDefault().request(UrlConfig.GP_PAY_PATH)
                        .addParam(ParamKeys.KEY_APP_ID, GumpSDK.appId)
                        .addParam(ParamKeys.KEY_APP_KEY, GumpSDK.appKey)
                        .addParam(ParamKeys.KEY_ORDER_ID, orderId)
                        .addParam("purchaseData", purchaseData)
                        .execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                JSONObject body = (JSONObject) response.getResult();
                Logger.debug(TAG, UrlConfig.GP_PAY_PATH + "==>" + body);
                // Only a success code from the server lets the purchase be consumed and reported
                // as completed.
                if (body == null || body.optInt(ParamKeys.KEY_CODE) != LoginResponseParser.CODE_SUCCESS) {
                    fail(-1, "The purchase could not be verified.");
                    return;
                }
                try {
                    // Consumed only after the server has accepted it; purchase data that cannot be
                    // read is logged, and the purchase is still reported as completed.
                    billing.consumePurchase(new JSONObject(purchaseData).optString("purchaseToken"));
                } catch (org.json.JSONException e) {
                    Logger.error(TAG, "Unreadable purchase data: " + e);
                }
                if (callback != null) {
                    callback.onPurchaseCompleted(orderId);
                }
                if (webView != null) {
                    // With PaymentVersion.V3, whose text is "/v3", the URL is the base URL plus
                    // "/v3/p/result.do?oid=" plus the order id.
                    webView.loadUrl(UrlConfig.getBaseUrl() + GumpSDK.getSettings().getPaymentVersion()
                            + "/p/result.do?oid=" + orderId);
                } else {
                    activity.finish();
                }
            }
        };
        task.execute();
    }

    private void fail(int code, String message) {
        Logger.warn(TAG, message);
        if (callback != null) {
            callback.onPurchaseError(code, message);
        }
        end();
    }

    /**
     * GumpSDK.iap's purchase closes its activity; the pay page stays for another try.
     */
    private void end() {
        // The pay page keeps its activity open after a cancel or error, so the player can try
        // again.
        if (webView == null) {
            activity.finish();
        }
    }

    /**
     * Cancels the running request with interrupt; current and receiver are left as they are.
     */
    public void dispose() {
        if (task != null) {
            task.cancel(true);
        }
        billing = null;
    }
}
