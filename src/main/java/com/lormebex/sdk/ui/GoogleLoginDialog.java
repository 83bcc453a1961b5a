/*
 * Opens the web login dialog on Google's path and reports the login as the Google account type.
 */
package com.lormebex.sdk.ui;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.UrlConfig;

/**
 * Google's web login.
 */
public class GoogleLoginDialog extends WebLoginDialog {

  public GoogleLoginDialog() {
    super(UrlConfig.GOOGLE_LOGIN_PATH, GumpPreference.ACCOUNT_TYPE_GOOGLE);
  }
}
