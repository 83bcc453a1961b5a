package com.lormebex.sdk.ui;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.UrlConfig;

/**
 * LINE's web login, also shown when the stored LINE token can no longer be refreshed.
 */
public class LineLoginDialog extends WebLoginDialog {

  public LineLoginDialog() {
    super(UrlConfig.LINE_LOGIN_PATH, GumpPreference.ACCOUNT_TYPE_LINE);
  }
}
