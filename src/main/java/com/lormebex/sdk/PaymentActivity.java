/*
 * Hosts the SDK's payment flow in one of two modes, chosen by the inflateView intent extra. With
 * the default of true it shows a WebView with either the payment page or a result page. A result
 * page is shown when the intent data has host com.gump.sdk, and onNewIntent handles later links
 * the same way. With false, no layout is set; it fetches a key from the server and hands the
 * purchase to GooglePayHelper, whose static current instance and receiver are used for activity
 * results and released in onDestroy. Back presses walk WebView history first, then report a cancel
 * to the purchase callback.
 */
package com.lormebex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lormebex.sdk.UrlConfig.ParamKeys;
import com.lormebex.sdk.billing.GooglePayHelper;
import com.lormebex.sdk.http.ApiResponse;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.Logger;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.web.JSPay;
import com.lormebex.sdk.parser.LoginResponseParser;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This activity provides a display container for payment page.
 * 
 */
public class PaymentActivity extends Activity {

	private final static String TAG = "Acme Payment in PaymentActivity";

	private WebView webView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A missing extra means true. When it is false, setupViews returns early and webView and
		// progressBar stay null.
		boolean inflateView = getIntent().getBooleanExtra("inflateView", true);
		setupViews(inflateView);

		if (!inflateView) {
			startIapPurchase();
		} else {
			String resultUrl = extractResultUrl(getIntent());
			if (resultUrl == null) {
				loadPaymentPage();
			} else {
				loadResultPage(resultUrl);
			}
		}
	}
	
	/**
	 * The guard only blocks a new task while one is RUNNING; a pending or finished task is simply
	 * replaced.
	 */
	private NetAsyncTask<Void, Void, ApiResponse> purchaseTask = null;

	public void startIapPurchase() {
		Logger.debug(TAG, "Starting iap...");
		if (purchaseTask != null
				&& purchaseTask.getStatus() == AsyncTask.Status.RUNNING) {
			Logger.debug(TAG, "Fetching the pubKey of IAP...");
			return;
		}
		// doInBackground delegates to fetchPubKey and onPostExecute to handlePubKey, so the
		// request runs off the main thread and parsing runs on it.
		purchaseTask = new NetAsyncTask<Void, Void, ApiResponse>(this) {
			protected ApiResponse fetchPubKey(Void... params) {
				DefaultRestClient api = DefaultRestClient.createDefault();
				Logger.debug(TAG, "IAP params:appId=" + GumpSDK.appId + ",appKey="
						+ GumpSDK.appKey + ",channelId=" + GumpSDK.channelId);
				return api.request(UrlConfig.INIT_GOOGLE_PATH)
						.addParam(ParamKeys.KEY_APP_ID, GumpSDK.appId)
						.addParam(ParamKeys.KEY_APP_KEY, GumpSDK.appKey)
						.addParam(ParamKeys.KEY_CHANNEL_ID, GumpSDK.channelId)
						.execute();
			}

			protected void handlePubKey(ApiResponse response) {

				// Runs the base NetAsyncTask post-execute step before the response is parsed.
				super.onPostExecute(response);

				JSONObject data = (JSONObject) response.getResult();
				if (data != null) {
					Logger.debug(TAG, UrlConfig.INIT_GOOGLE_PATH + "==>"
							+ data.toString());
					// optInt yields 0 when the key is missing, so a response without a code is
					// treated as a non-success code.
					int code = data.optInt(ParamKeys.KEY_CODE);
					if (code == LoginResponseParser.CODE_SUCCESS) { // it's OK
						// Reads the string under data.google and passes it to GooglePayHelper
						// along with the caller's payInfo bundle.
						String googleId = data.optJSONObject("data").optString(
								"google");
						
						Bundle payInfo = getIntent().getBundleExtra(ParamKeys.KEY_PAY_INFO);
						GooglePayHelper helper = new GooglePayHelper(
								PaymentActivity.this, googleId,payInfo);
						helper.setCallback(GumpSDK.purchaseCallback);
						helper.start();
					} else {
						// A non-success code is only logged; the purchase callback hears an error
						// only when the response has no result object.
						Logger.debug(TAG, "response code:" + code);
					}
				} else {
					if (GumpSDK.purchaseCallback != null) {
						GumpSDK.purchaseCallback.onPurchaseError(-1,
								"Can't fetch the google pubkey from Acme.");
					}
				}
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				handlePubKey(result);
			}

			@Override
			protected ApiResponse doInBackground(Void... params) {
				return fetchPubKey(params);
			}
		};
		purchaseTask.executeIfNetOk();
	}
	
	/**
	 * Returns the path with its leading slash: a link with host com.gump.sdk and path /123 gives
	 * "/123". Any other host, or no data, gives null.
	 */
	private String extractResultUrl(Intent intent){

		Uri data = intent.getData();
		if (data != null) {
			if ("com.gump.sdk".equals(data.getHost()))
				return data.getPath();
		}
		return null;
	}

    @Override  
    protected void onNewIntent(Intent intent)  
    {  
        super.onNewIntent(intent);
        String path = extractResultUrl(intent);
        if(path != null){
        	loadResultPage(path);
        }
    }  
	
	private void loadResultPage(String path){
		// A bare "/" has length 1 and is ignored. For "/123" the slash is dropped, giving oid=123.
		if (path.length() > 1) {
			webView.addJavascriptInterface(
					new JSPay(PaymentActivity.this, webView,null), "sdk");
			// The payment version's toString() becomes a URL path segment placed directly after
			// the base URL.
			String version = GumpSDK.getSettings().getPaymentVersion().toString();
			webView.loadUrl(UrlConfig.getBaseUrl() + version +"/p/result.do?oid="+ path.substring(1));
		}
	}
	
	private void loadPaymentPage() {
		
		String version = GumpSDK.getSettings().getPaymentVersion().toString();
		
		StringBuilder urlBuilder = new StringBuilder(UrlConfig.getBaseUrl()).append(version);
		// Reads the settings field directly; it defaults to true, which inserts /wide before
		// /p/index.do.
		if (GumpSDK.getSettings().isScreenLandscape) {
			urlBuilder.append("/wide");
		}
		urlBuilder.append("/p/index.do");
		// The query is built separately because it is also passed to JSPay. It ends at "amount=",
		// since amount, isgp, sessionKey and locale are added only to urlBuilder.
		StringBuilder query = new StringBuilder("?");
		query.append(ParamKeys.KEY_APP_ID + "=" + GumpSDK.appId);
		query.append("&" + ParamKeys.KEY_APP_KEY + "=" + GumpSDK.appKey);
		query.append("&" + ParamKeys.KEY_USER_ID + "=" + GumpSDK.payParam);

		Bundle payInfo = getIntent().getBundleExtra(ParamKeys.KEY_PAY_INFO);
		String serverId = payInfo.getString(ParamKeys.KEY_SERVER_ID);
		String roleId = payInfo.getString(ParamKeys.KEY_ROLE_ID);
		String product = payInfo.getString(ParamKeys.KEY_PRODUCT);
		String extraInfo = payInfo.getString(ParamKeys.KEY_EXTRA_INFO);
		String sessionKey = payInfo.getString(ParamKeys.KEY_SESSION_KEY);
		// getFloat yields 0.0 when the key is missing.
		float amount = payInfo.getFloat(ParamKeys.KEY_AMOUNT);
		query.append("&" + ParamKeys.KEY_CHANNEL_ID + "=")
				.append(GumpSDK.channelId);
		query.append("&" + ParamKeys.KEY_FROM + "=android");

		query.append("&" + ParamKeys.KEY_SERVER_ID + "=").append(serverId);
		query.append("&" + ParamKeys.KEY_ROLE_ID + "=").append(roleId);
		// Only product and extraInfo are URL-encoded; the other values are appended as they are.
		query.append("&" + ParamKeys.KEY_PRODUCT + "=").append(
				URLEncoder.encode(product));
		query.append("&" + ParamKeys.KEY_EXTRA_INFO + "=").append(
				URLEncoder.encode(extraInfo));
		query.append("&sdk_ver=").append(SdkBuildConfig.VERSION_NAME);
		query.append("&operator=").append(
				DeviceInfo.getOperator(getApplicationContext()));
		query.append("&" + ParamKeys.KEY_AMOUNT + "=");
		urlBuilder.append(query).append(amount)
				.append("&isgp=")
				.append(DeviceInfo.isGooglePlay(getApplicationContext()))
				.append("&sessionKey=").append(sessionKey);
		
		String country = Locale.getDefault().getCountry();
		String language = Locale.getDefault().getLanguage();
		// With the default locale en-US this appends locale=en_US; with an empty country it gives
		// en_.
		urlBuilder.append("&locale=").append(language + "_" + country); //[language, country]  


		// Add JavascriptInterface for web page JS callbacks.
		webView.addJavascriptInterface(
				new JSPay(PaymentActivity.this, webView, query.toString()),
				"sdk");
		Logger.debug(TAG, "payment url:" + urlBuilder.toString());
		webView.loadUrl(urlBuilder.toString());
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupViews(boolean inflateView) {
		if (!inflateView)
			return;
		// The layout and view ids are resolved from the string names pay_container, payment_web
		// and loading_prog.
		setContentView(ResourceUtils.getLayoutId(getApplicationContext(), "pay_container"));
		webView = (WebView) this.findViewById(ResourceUtils.getViewId(this,
				"payment_web"));
		progressBar = (ProgressBar) this.findViewById(ResourceUtils.getViewId(
				this, "loading_prog"));
		// The clients are attached only in inflate mode, so their progressBar calls always run
		// after progressBar has been found.
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// LOAD_NO_CACHE makes each page load come from the network rather than from the WebView
		// cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without a current helper this returns without calling super.
		if (GooglePayHelper.current == null) {
           return;
       }
        // Pass on the activity result to the helper for handling
        if (!GooglePayHelper.current.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	@Override
	public void onBackPressed() {
		// In non-inflate mode webView is null, so back always reports a cancel and closes the
		// activity.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			if (GumpSDK.purchaseCallback != null) {
				GumpSDK.purchaseCallback.onPurchaseCanceled();
			}
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clear the resources if it is Google Play.
		if (GooglePayHelper.current != null) {
			GooglePayHelper.current.dispose();
			GooglePayHelper.current = null;
		}
		if (GooglePayHelper.receiver != null) {
			unregisterReceiver(GooglePayHelper.receiver);
			GooglePayHelper.receiver = null;
		}
	}

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Logger.debug(TAG, "The webview is going to load url:" + url);

			// Every branch returns true, so the WebView never loads a URL on its own. sms: links
			// go to an ACTION_SENDTO app, the listed pay host goes to an external viewer, and
			// everything else is reloaded in this view.
			if (url.startsWith("sms:")) {
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse(url));
				startActivity(sendIntent);
			} else if (url.startsWith("https://web-pay.line.me")) { // 跳转到官方的支付页面
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				view.getContext().startActivity(intent);
				return true;
			} else {
				// handle the url for ourselves
				view.loadUrl(url);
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

	};

	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// newProgress runs from 0 to 100, which matches the ProgressBar's default maximum.
			progressBar.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	};

}
