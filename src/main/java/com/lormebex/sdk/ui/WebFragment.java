/*
 * Shows a web page whose address comes from the fragment arguments, with JavaScript and DOM
 * storage turned on and a JSPassport bridge exposed to page scripts as sdk. The WebViewClient
 * keeps links on the same host inside the view and sends other links to an external viewer. It
 * also shows the progress bar while a page loads and turns the back key into page history
 * navigation.
 */
package com.lormebex.sdk.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lormebex.sdk.UrlConfig;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.web.JSPassport;

public class WebFragment extends Fragment {

  private final String TAG = "WebFragment";

  /**
   * Holds the starting address once onActivityCreated has read it; link host checks compare
   * against it.
   */
  String url = "";
  private WebView webView;
  private ProgressBar progressBar;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "fragment_web"), container, false);
    webView = (WebView) view.findViewById(ResourceUtils.getViewId(getActivity(), "mycard_web"));
    progressBar = (ProgressBar) view.findViewById(ResourceUtils.getViewId(getActivity(), "loading_prog"));
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The arguments must contain KEY_URL.
    url = getArguments().getString(UrlConfig.ParamKeys.KEY_URL);
    webView.setWebViewClient(webViewClient);
    webView.getSettings().setSavePassword(false);
    webView.getSettings().setSaveFormData(false);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

    webView.addJavascriptInterface(new JSPassport(getActivity(), 0), "sdk");
    webView.loadUrl(url);
  }

  private WebViewClient webViewClient = new WebViewClient() {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // only the page's own site may reach the "sdk" bridge; other sites open in the browser
      if (TextUtils.equals(Uri.parse(WebFragment.this.url).getHost(), Uri.parse(url).getHost())) {
        // TextUtils.equals also counts two null hosts as equal.
        view.loadUrl(url);
      } else {
        // Other hosts go to an ACTION_VIEW intent; returning true stops the WebView from loading
        // them itself.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      }
      return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
      // go back in the page history on the back key
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
              view.canGoBack()) {
        view.goBack();
        // The key is consumed only when there is page history to go back to; otherwise default
        // handling applies.
        return true;
      }
      return super.shouldOverrideKeyEvent(view, event);
    }
  };
}
