package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service, which only the Play Store app on a device
 * provides. It answers a purchase with a PURCHASES_UPDATED broadcast to the app that asked: unpaid
 * (RESPONSE_CODE 1, the player canceled), unless a test has called setPaying(true). A paid
 * purchase is owned until it is consumed.
 */
public class InAppBillingService {

    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static boolean paying = false;
    /** purchase token to sku */
    private static final Map<String, String> owned = new HashMap<String, String>();

    private final Context context;

    private InAppBillingService(Context context) {
        this.context = context;
    }

    public static InAppBillingService bind(Context context) {
        return new InAppBillingService(context.getApplicationContext());
    }

    /**
     * For tests only: whether the player pays from now on.
     */
    public static synchronized void setPaying(boolean pays) {
        paying = pays;
    }

    public synchronized void purchase(String sku, String developerPayload) {
        Intent answer = new Intent(ACTION_PURCHASES_UPDATED).setPackage(context.getPackageName());
        if (!paying) {
            answer.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
        } else {
            String token = UUID.randomUUID().toString();
            JSONObject data = new JSONObject();
            try {
                data.put("orderId", "GPA." + token.substring(0, 8))
                        .put("packageName", context.getPackageName())
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", developerPayload)
                        .put("purchaseToken", token);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned.put(token, sku);
            answer.putExtra(RESPONSE_CODE, RESULT_OK).putExtra(INAPP_PURCHASE_DATA, data.toString());
        }
        context.sendBroadcast(answer);
    }

    public synchronized int consumePurchase(String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
