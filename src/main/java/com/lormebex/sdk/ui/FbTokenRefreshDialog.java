package com.lormebex.sdk.ui;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.UrlConfig;

/**
 * Facebook's web login, also shown when the stored Facebook token has expired.
 */
public class FbTokenRefreshDialog extends WebLoginDialog {

  public FbTokenRefreshDialog() {
    super(UrlConfig.FB2_LOGIN_PATH, GumpPreference.ACCOUNT_TYPE_FB);
  }
}
