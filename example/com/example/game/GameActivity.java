/*
 * Drives the SDK from the game's side. onCreate registers this activity as the login listener and
 * calls init. A successful initComplete calls start. Each onLoginSuccess at once builds a pay
 * Bundle and calls pay, with this activity as the PurchaseCallback. The other callbacks only
 * print. switchAccount logs out and calls start again, so the next successful login asks for
 * another payment.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.UrlConfig.ParamKeys;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.callback.PurchaseCallback;

/**
 * The game's part: it initialises the SDK, starts it, and once the player is logged in, asks for
 * a payment. It prints every answer the SDK gives.
 */
public class GameActivity extends Activity implements InitializeCallback, LoginStateListener, PurchaseCallback {

    /**
     * Passed to init together with APP_KEY; the SDK's order requests later read them back as
     * GumpSDK.appId and GumpSDK.appKey.
     */
    public static final String APP_ID = "10001";
    public static final String APP_KEY = "sdk-key-10001";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same activity receives login results and the init result, and initComplete is where
        // start is called.
        GumpSDK.setUserStateListener(this);
        GumpSDK.init(this, APP_ID, APP_KEY, this);
    }

    @Override
    public void initComplete(int code) {
        System.out.println("init: " + code);
        // Any other code ends the flow here: start is never called, so no sign-in and no payment
        // follow.
        if (code == GumpSDK.CODE.OK) {
            GumpSDK.start(this);
        }
    }

    @Override
    public void onLoginSuccess(GumpUser user) {
        System.out.println("login: uid=" + user.getUid() + " sessionKey=" + user.getSessionKey()
                + " type=" + user.getAccountType());
        // GooglePayHelper's order request reads these same ParamKeys entries from the pay Bundle
        // with getString, and the amount with getFloat.
        Bundle info = new Bundle();
        info.putString(ParamKeys.KEY_SERVER_ID, "1");
        info.putString(ParamKeys.KEY_ROLE_ID, "hero");
        info.putString(ParamKeys.KEY_PRODUCT, "60 gems");
        info.putString(ParamKeys.KEY_EXTRA_INFO, "");
        // The session key from this login, so the order is tied to the account that just signed
        // in.
        info.putString(ParamKeys.KEY_SESSION_KEY, user.getSessionKey());
        // Stored as a float because the amount is read back with getFloat; a string under this key
        // would be read as 0.
        info.putFloat(ParamKeys.KEY_AMOUNT, 0.99f);
        GumpSDK.pay(this, info, this);
    }

    @Override
    public void onLoginFailed(int code, String message) {
        System.out.println("login failed: " + code + " " + message);
    }

    @Override
    public void onLoginCanceled() {
        System.out.println("login canceled");
    }

    /** The game's own "switch account" button. */
    public void switchAccount() {
        // Logout comes first, so the start that follows shows sign-in again, and the next
        // onLoginSuccess asks for another payment.
        GumpSDK.logout(this);
        GumpSDK.start(this);
    }

    @Override
    public void onLogout() {
        System.out.println("logout");
    }

    @Override
    public void onPurchaseCompleted(String orderId) {
        System.out.println("purchase completed");
    }

    @Override
    public void onPurchaseCanceled() {
        System.out.println("purchase canceled");
    }

    @Override
    public void onPurchaseError(int code, String message) {
        System.out.println("purchase error: " + code + " " + message);
    }
}
