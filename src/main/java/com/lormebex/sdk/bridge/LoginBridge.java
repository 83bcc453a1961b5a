/*
 * Contract a login provider implements: setup, activity refresh, login, and a WeChat install
 * check.
 */
package com.lormebex.sdk.bridge;

import android.app.Activity;

public interface LoginBridge {
    void init(Activity context);

    void refreshContext(Activity context);

    void login(boolean showProgress);
    boolean isInstallWX();
}
