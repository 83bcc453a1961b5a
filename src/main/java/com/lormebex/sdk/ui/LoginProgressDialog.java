/*
 * Shows a progress dialog, which a touch outside does not close, while PassportManager repeats the
 * stored login for the "actionType" argument. A success with code 0 finishes the host activity.
 * Any other result, or cancelling the dialog, dismisses it and puts SignInFragment into the
 * login_root container.
 */
package com.lormebex.sdk.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.passport.LoginCallback2;
import com.lormebex.sdk.passport.PassportManager;

/**
 * Logs in again with the stored login of the "actionType" argument. When that fails, or the
 * player cancels, the sign-in screen takes its place.
 */
public class LoginProgressDialog extends DialogFragment {

  /**
   * Stops a second login from starting when onActivityCreated runs again for the same instance.
   */
  private boolean started = false;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    ProgressDialog dialog = new ProgressDialog(getActivity());
    dialog.setMessage(ResourceUtils.getString(getActivity(), "loading"));
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (started) {
      return;
    }
    started = true;
    PassportManager.getInstance(getActivity()).dispatchLogin(this, getArguments().getInt("actionType"),
        new LoginCallback2() {
          @Override
          public void onResult(boolean success, Object... results) {
            // The result can arrive after the fragment has been detached. With no activity there
            // is nothing to finish or replace.
            FragmentActivity activity = getActivity();
            if (activity == null) {
              return;
            }
            if (success && Integer.valueOf(0).equals(results[0])) {
              activity.finish();
            } else {
              showSignIn();
            }
          }
        });
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // Cancelling interrupts any VK auto login before the sign-in screen is shown.
    PassportManager.interruptVkAutoLogin();
    showSignIn();
  }

  private void showSignIn() {
    FragmentActivity activity = getActivity();
    dismissAllowingStateLoss();
    activity.getSupportFragmentManager().beginTransaction()
        .replace(ResourceUtils.getViewId(activity, "login_root"), new SignInFragment(), SignInFragment.SIGN_IN_TAG)
        .commitAllowingStateLoss();
  }
}
