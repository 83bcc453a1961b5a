/*
 * Takes an email and a new password, plus the old password unless isForgotPassword is set. It
 * checks them locally, then sends a reset or a change through PassportManager. Local errors appear
 * in tv_error, and a successful server reply pops this fragment off the back stack.
 */
package com.lormebex.sdk.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.passport.LoginCallback2;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.text.ErrorTextWatcher;
import com.lormebex.sdk.ui.base.BaseFragment;

/**
 * Resets a forgotten password (isForgotPassword) or changes a known one at the server.
 */
public class ModifyPasswordFragment extends BaseFragment {

  /**
   * Must be set before the view is created. onCreateView reads it to hide the old password field,
   * and submit reads it to choose between a reset and a change.
   */
  public boolean isForgotPassword = false;

  private EditText usernameField;
  private EditText oldPasswordField;
  private EditText passwordField;
  private TextView errorText;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "fragment_modify_pwd"), container, false);
    usernameField = (EditText) view.findViewById(ResourceUtils.getViewId(getActivity(), "username"));
    oldPasswordField = (EditText) view.findViewById(ResourceUtils.getViewId(getActivity(), "old_pwd"));
    passwordField = (EditText) view.findViewById(ResourceUtils.getViewId(getActivity(), "pwd"));
    errorText = (TextView) view.findViewById(ResourceUtils.getViewId(getActivity(), "tv_error"));
    Button submitButton = (Button) view.findViewById(ResourceUtils.getViewId(getActivity(), "submit"));
    Button backButton = (Button) view.findViewById(ResourceUtils.getViewId(getActivity(), "btn_back"));

    if (isForgotPassword) {
      oldPasswordField.setVisibility(View.GONE);
    }
    // Only the email and new-password fields clear the error as the user types. Editing the old
    // password leaves the error shown.
    usernameField.addTextChangedListener(new ErrorTextWatcher(errorText));
    passwordField.addTextChangedListener(new ErrorTextWatcher(errorText));

    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submit();
      }
    });
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getFragmentManager().popBackStack();
      }
    });
    return view;
  }

  private static boolean isValidPassword(String pwd) {
    // Accepts 6 to 20 characters, so "short" (5) fails and "secret1" (7) passes. The isEmpty test
    // also rejects null.
    return !TextUtils.isEmpty(pwd) && pwd.length() >= 6 && pwd.length() <= 20;
  }

  private void submit() {
    String email = usernameField.getText().toString();
    String oldPwd = oldPasswordField.getText().toString();
    String pwd = passwordField.getText().toString();

    // The checks run in order and stop at the first failure. A three-character name such as "a@b"
    // therefore gets the length message before its email format is checked.
    if (TextUtils.isEmpty(email) || email.length() < 4) {
      errorText.setText(ResourceUtils.getString(getActivity(), "illegal_uname_tip"));
      return;
    }
    if (!DeviceInfo.isValidEmail(email)) {
      errorText.setText(ResourceUtils.getString(getActivity(), "invalid_email"));
      return;
    }
    // In forgot mode the hidden old password is ignored. Otherwise both passwords must pass the
    // length rule, and a failure in either shows the same message.
    if ((!isForgotPassword && !isValidPassword(oldPwd)) || !isValidPassword(pwd)) {
      errorText.setText(ResourceUtils.getString(getActivity(), "illegal_pwd_tip"));
      return;
    }

    LoginCallback2 callback = new LoginCallback2() {
      @Override
      public void onResult(boolean success, Object... results) {
        // getFragmentManager returns null once the fragment is detached, so a late reply pops
        // nothing.
        if (success && getFragmentManager() != null) {
          getFragmentManager().popBackStack();
        }
      }
    };
    PassportManager passportManager = PassportManager.getInstance(getActivity());
    if (isForgotPassword) {
      passportManager.resetPassword(getActivity(), email, pwd, callback);
    } else {
      passportManager.modifyPassword(getActivity(), email, oldPwd, pwd, callback);
    }
  }
}
