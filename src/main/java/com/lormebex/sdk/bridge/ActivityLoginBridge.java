package com.lormebex.sdk.bridge;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Per-provider login that runs through another activity and comes back in the host's
 * onActivityResult. Call init once, then use refreshContext to swap the Activity in use.
 */
public interface ActivityLoginBridge {
    void init(Activity context);

    void refreshContext(Activity context);

    void login(Fragment fragment, boolean showProgress);

    /**
     * @return whether the result belonged to this login
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * While set, the result of a silent login is dropped.
     */
    void interruptAutoLogin(boolean interrupt);
}
