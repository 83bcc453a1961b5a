/*
 * Hosts a provider's login page in a WebView inside a dialog fragment. Subclasses choose only the
 * page path and the account type. The page loads from the configured base URL with JavaScript
 * enabled, and a JSPassport for that type is exposed to it as "sdk".
 */
package com.lormebex.sdk.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lormebex.sdk.UrlConfig;
import com.lormebex.sdk.web.JSPassport;

/**
 * A provider's web login page, whose "sdk" bridge takes the login back.
 */
public abstract class WebLoginDialog extends DialogFragment {

  private final String path;
  private final int loginType;

  /**
   * @param loginType JSPassport's type: GumpPreference.ACCOUNT_TYPE_FB, _GOOGLE or _LINE
   */
  protected WebLoginDialog(String path, int loginType) {
    this.path = path;
    this.loginType = loginType;
  }

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    WebView webView = new WebView(getActivity());
    webView.getSettings().setJavaScriptEnabled(true);
    // Form data is not saved, so the WebView does not keep typed credentials.
    webView.getSettings().setSaveFormData(false);
    webView.setWebViewClient(new WebViewClient());
    webView.addJavascriptInterface(new JSPassport(getActivity(), loginType), "sdk");
    webView.loadUrl(UrlConfig.getBaseUrl() + path);
    return webView;
  }
}
