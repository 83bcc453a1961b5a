/*
 * Bridges a WebView payment page into the SDK: the page can report its version through webVer,
 * check hasGP, start a Google Play purchase with payWithGP, and call closeWin to finish the
 * PaymentActivity and report to GumpSDK.purchaseCallback.
 */
package com.lormebex.sdk.web;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.billing.GooglePayHelper;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.Logger;

/**
 * 跟支付页面H5功能的对接
 * 
 * @see GooglePayHelper
 * 
 */
public class JSPay {

    private static final String TAG = "JSPay";

    private PaymentActivity context;
    private String generateOrderUrlQuery;
    private WebView web;
    private String webVer;

    public JSPay(Context ctx, WebView web, String generateOrderUrlQuery) {
        // The cast means ctx must be a PaymentActivity, or construction throws ClassCastException.
        this.context = (PaymentActivity) ctx;
        this.generateOrderUrlQuery = generateOrderUrlQuery;
        this.web = web;
    }

    @JavascriptInterface
    public void webVer(String webVer) {
        // Kept for payWithGP; if the page never calls this first, GooglePayHelper receives null.
        this.webVer = webVer;
    }

    @JavascriptInterface
    public void closeWin(String result, String failedCode, String failedReason) {
        context.finish();
        if (null != GumpSDK.purchaseCallback) {
            // An empty or null result counts as cancellation; any non-empty value reports
            // completion with a null argument.
            if (TextUtils.isEmpty(result)) {
                GumpSDK.purchaseCallback.onPurchaseCanceled();
            } else {
                GumpSDK.purchaseCallback.onPurchaseCompleted(null);
            }
        }
    }

    @JavascriptInterface
    public void payWithGP(String productId, String price, String sku, String currencyCode) {
        if (context != null) {
            // sku comes before price here, the reverse of this method's parameter order.
            GooglePayHelper gh = new GooglePayHelper(context, productId, sku, price, currencyCode, generateOrderUrlQuery, webVer);
            gh.setWebView(web);
            gh.startPayment();
        }
    }

    @JavascriptInterface
    public void payWithBlue(int reserve_, int payType, String sku, String extra) {
        Logger.error(TAG, "Blue payment has been not supported!");
    }

    @JavascriptInterface
    public boolean hasGP() {
        return DeviceInfo.isGooglePlayAvailable(context);
    }
}
