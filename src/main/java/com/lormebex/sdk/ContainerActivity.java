/*
 * Hosts the SDK's login screens in one activity and picks what to show from the "action_type" int
 * extra. When the extra is -1 it shows the sign-in fragment. Otherwise it checks the stored
 * Facebook web, Google or LINE token for that type and shows a re-login dialog if the token is
 * missing or stale. If no dialog is needed, it shows a retained progress dialog that carries the
 * action type. The back key pops the fragment back stack first and only then reports a cancel to
 * the shared login listener, and activity results are offered to PassportManager before the
 * default handling.
 */
package com.lormebex.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.lormebex.sdk.notify.Logger;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.ui.FbTokenRefreshDialog;
import com.lormebex.sdk.ui.GoogleLoginDialog;
import com.lormebex.sdk.ui.LineLoginDialog;
import com.lormebex.sdk.ui.LoginProgressDialog;
import com.lormebex.sdk.ui.SignInFragment;

public class ContainerActivity extends FragmentActivity {

	public static final String EXTRA_USER_ID = "userId";
	public static final String EXTRA_SESSION_KEY = "sessionKey";
	public static final String EXTRA_ACCOUNT_TYPE = "accountType";
	private static final String TAG = "Acme Passport in ContainerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 is the "no stored login type" value: GumpSDK.start passes
		// GumpPreference.getLoginType, which defaults to -1, and logout writes -1.
		int actionType = getIntent().getIntExtra(
				"action_type", -1);
		

		// The layout must be in place before any fragment is placed into its "login_root" view.
		setContentView(ResourceUtils.getLayoutId(this,
				"activity_login_container"));
		Logger.debug(TAG, "Last login Type=" + actionType);
		

		if (actionType != -1) {
			showLoginForAction(actionType);
		} else {
			showSignInFragment();
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While fragments are on the back stack, back removes one entry and consumes the key, so
		// the activity stays open and no cancel is reported.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			return true;
		}
		
		// Reached only with an empty back stack, so the listener hears of the cancel just before
		// the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && GumpSDK.userStateListener != null) {
			GumpSDK.userStateListener.onLoginCanceled();
		}
		
		return super.onKeyDown(keyCode, event);
	}



	/**
	 * Logins through another activity (VK) come back here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handleActivityResult returns true when PassportManager consumed the result, and only
		// then is the framework handler skipped.
		if (!PassportManager.getInstance(this).handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showSignInFragment() {
		// The fragment manager restores fragments when the activity is recreated, so the tag check
		// stops a second SignInFragment being stacked on the restored one.
		if (getSupportFragmentManager()
				.findFragmentByTag("SignInFragment") == null) {
			SignInFragment fragment = new SignInFragment();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(ResourceUtils.getViewId(this, "login_root"),
							fragment, "SignInFragment").commit();
		}
	}

	/**
	 * Shows the dialog under the tag, unless the activity was recreated with one already there.
	 */
	private void showUnlessRestored(DialogFragment dialog, String tag) {
		if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
			dialog.show(getSupportFragmentManager(), tag);
		}
	}

	/**
	 * Each provider case returns early after showing its dialog, so the progress dialog below is
	 * skipped. Types with no case here, such as ACCOUNT_TYPE_REG (1), go straight to the progress
	 * dialog.
	 */
	private void showLoginForAction(int actionType) {
		// Check expiration when auto login
		switch(actionType){
		case GumpPreference.ACCOUNT_TYPE_FB_WEB:
			if (FBAccessToken.getCurrentAccessToken() == null ||
					FBAccessToken.getCurrentAccessToken().isExpired()) {
				// show a dialog to refresh the Facebook access token
				showUnlessRestored(new FbTokenRefreshDialog(), "fb_token_refresh");
				return;
			}
			break;
		case GumpPreference.ACCOUNT_TYPE_GOOGLE:
			if(GoogleAccessToken.getCurrent() == null || GoogleAccessToken.getCurrent().isExpired()){
				showUnlessRestored(new GoogleLoginDialog(), "google_login");
				return;
			}
			break;
		case GumpPreference.ACCOUNT_TYPE_LINE:
			// LINE uses isRefreshNeeded rather than isExpired, so a token can trigger re-login
			// before it has fully expired.
			if(LineAccessToken.getCurrent() == null || LineAccessToken.getCurrent().isRefreshNeeded()){
				showUnlessRestored(new LineLoginDialog(), "line_login");
				return;
			}
			break;
		}
		// After recreation the retained dialog is found again under "loging" and reused, so no
		// second one is created.
		LoginProgressDialog dialog = (LoginProgressDialog) getSupportFragmentManager()
				.findFragmentByTag("loging");
		if (dialog == null) {
			dialog = new LoginProgressDialog();
			// Retaining the instance keeps the dialog and its actionType argument across
			// configuration changes.
			dialog.setRetainInstance(true);
			Bundle args = new Bundle();
			args.putInt("actionType", actionType);
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "loging");
		} else {
			getSupportFragmentManager().beginTransaction()
					.show(dialog)
					.commit();
		}
	}
}
