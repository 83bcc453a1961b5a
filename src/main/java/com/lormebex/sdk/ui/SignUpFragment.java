/*
 * Shows the registration form and creates an email account. When the view is ready, loadAccounts
 * offers the device's accounts to prefill the email. signUp validates the fields, posts them to
 * the registration endpoint on a background task and, on success, saves the login details to
 * GumpPreference and signs in through PassportManager. The screen sits on the back stack above the
 * sign-in screen, and both the back button and a failed follow-up login return there.
 */
package com.lormebex.sdk.ui;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.sdk.AsyncRequestTask;
import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.UrlConfig;
import com.lormebex.sdk.http.ApiResponse;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.Logger;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.parser.LoginResponseParser;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.text.ErrorTextWatcher;
import com.lormebex.sdk.ui.base.BaseFragment;

import java.util.List;

import org.json.JSONObject;

public class SignUpFragment extends BaseFragment {

  private static final String TAG = "SignUpFragment";

  private EditText usernameField;
  private EditText passwordField;
  private EditText confirmPasswordField;
  private TextView errorText;
  private Button signUpButton;
  private Button backButton;
  /**
   * Assigned at the end of onActivityCreated; it is only used after a registration response
   * arrives, so it is set by then.
   */
  private PassportManager passportManager;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),
            GumpSDK.getSettings().isScreenLandscape() ? "fragment_signup_land" : "fragment_signup"),container, false);
    usernameField = (EditText) view.findViewById(ResourceUtils.getViewId(getActivity(), "username"));
    passwordField = (EditText) view.findViewById(ResourceUtils.getViewId(getActivity(), "pwd"));
    confirmPasswordField = (EditText) view.findViewById(ResourceUtils.getViewId(getActivity(), "confirm_pwd"));
    errorText = (TextView) view.findViewById(ResourceUtils.getViewId(getActivity(), "tv_error"));
    signUpButton = (Button) view.findViewById(ResourceUtils.getViewId(getActivity(), "signup"));
    backButton = (Button) view.findViewById(ResourceUtils.getViewId(getActivity(), "btn_back"));

    signUpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        signUp();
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

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Runs before super.onActivityCreated; with several device accounts it opens a picker dialog
    // straight away.
    loadAccounts();
    trackPage(getClass().getName());
    super.onActivityCreated(savedInstanceState);
    usernameField.addTextChangedListener(new ErrorTextWatcher(errorText));
    passwordField.addTextChangedListener(new ErrorTextWatcher(errorText));
    confirmPasswordField.addTextChangedListener(new ErrorTextWatcher(errorText));

    passportManager = PassportManager.getInstance(getActivity());
  }

  private void loadAccounts() {
    final List<Account> data = DeviceInfo.getAccounts(getActivity());
    // A null or empty list leaves the form empty, and exactly one account fills it without asking.
    // Two or more open a picker: for example, three accounts give three rows, and tapping the
    // third fills data.get(2).
    if(data != null && !data.isEmpty()) {
      if(data.size() == 1) {
        fillAccount(data.get(0));
      } else {
        String[] accountNames = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
          accountNames[i] = data.get(i).name;
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
          .setItems(accountNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              fillAccount(data.get(which));
            }
          })
          .create();
        // Touches outside the picker do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
      }
    }
  }

  private void fillAccount(Account account) {
    usernameField.setText(account.name);
    passwordField.requestFocus(); // focus onto the password for user to really write in their personal password.
  }

  /**
   * Applies the same rules as sign-in, then requires the confirmation to be 6 to 20 characters and
   * equal to the password. For example, passwords secret1 and secret2 pass both length checks and
   * then fail with illegal_confirm_pwd. Only the first error met is shown.
   */
  private void signUp() {
    final String username = usernameField.getText().toString();
    final String password = passwordField.getText().toString();
    String confirmPassword = confirmPasswordField.getText().toString();

    if (TextUtils.isEmpty(username) || username.length() < 4) {
      errorText.setText(ResourceUtils.getString(getActivity(),"illegal_uname_tip"));
      return;
    }

    if (!DeviceInfo.isValidEmail(username)) {
      errorText.setText(ResourceUtils.getString(getActivity(),"invalid_email"));
      return;
    }

    if (TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 20) {
      errorText.setText(ResourceUtils.getString(getActivity(),"illegal_pwd_tip"));
      return;
    }

    if (TextUtils.isEmpty(confirmPassword) || confirmPassword.length() < 6 || confirmPassword.length() > 20) {
      errorText.setText(ResourceUtils.getString(getActivity(),"illegal_pwd_tip"));
      return;
    }

    if(!confirmPassword.equals(password)) {
      errorText.setText(ResourceUtils.getString(getActivity(), "illegal_confirm_pwd"));
      return;
    }

    // The progress tag sign must match the dismissProgress call in onPostExecute.
    showProgress("sign");

    // Started through executeIfNetOk; doInBackground sends the request, and its response is handed
    // to onPostExecute.
    new AsyncRequestTask(getActivity()) {
      @Override
      protected ApiResponse doInBackground(Void... params) {
        DefaultRestClient client = DefaultRestClient.createDefault();
        String deviceId = DeviceInfo.getDeviceId(getActivity());
        Log.i("Signup", "deviceId=" + deviceId);
        // The request carries the device id, the SDK app id and key, and the email and password.
        return client.request("/gump/reg.do")
          .addParam(UrlConfig.ParamKeys.KEY_DEVICE_ID, deviceId)
          .addParam(UrlConfig.ParamKeys.KEY_APP_ID, GumpSDK.appId)
          .addParam(UrlConfig.ParamKeys.KEY_APP_KEY, GumpSDK.appKey)
          .addParam(UrlConfig.ParamKeys.KEY_EMAIL, username)
          .addParam(UrlConfig.ParamKeys.KEY_PASSWD, password)
          .execute();

      }

      /**
       * Notify the use of the registration result
       */
      @Override
      protected void onPostExecute(ApiResponse response) {
        super.onPostExecute(response);
        // Progress is dismissed whatever the outcome, including a null response.
        dismissProgress("sign");
        if(response != null) {
          Logger.error(TAG, "/gump/reg.do response:" + response.getRawResponse());
          final JSONObject data = (JSONObject) response.getResult();
          if(data != null) {
            // A missing code reads as 0 through optInt.
            final int code = data.optInt("code");
            switch (code) {
              case LoginResponseParser.CODE_SUCCESS:
                // success
                if(LoginResponseParser.parseUser(data) != null) {
                  // When parseUser returns a user, the login type, last login type and credentials
                  // are stored, which lets SignInFragment prefill the email later, and the new
                  // account is then signed in. If parseUser returns null, nothing is shown.
                  GumpPreference.getInstance(getActivity()).setLoginType(GumpPreference.ACCOUNT_TYPE_REG);
                  GumpPreference.getInstance(getActivity()).setLastLoginType(GumpPreference.ACCOUNT_TYPE_REG);
                  GumpPreference.getInstance(getActivity()).setQuickUname(username);
                  GumpPreference.getInstance(getActivity()).setQuickPwd(password);
                  loginAfterSignUp(username,password);
                }
                break;

              case LoginResponseParser.CODE_USER_EXIST:
                // user exists
                errorText.setText(ResourceUtils.getString(getActivity(),"illegal_user_exist"));
                break;
              default:
                // Any code other than success or user-exists gets the generic failure message.
                errorText.setText(ResourceUtils.getString(getActivity(),"signup_fail"));
                break;
            }
          }
        } else {
          // With no response, only a log entry is written and no message reaches the user.
          Log.e("Signup", "can't finish signup request.");
        }
      }
    }.executeIfNetOk();
  }

  private void loginAfterSignUp(String email,String password) {
    // If the follow-up login fails, the error is shown as a toast, and the screen pops back to
    // sign-in when a back-stack entry exists.
    passportManager.accountLogin(getActivity(), email, password, new PassportManager.ErrorListener() {
      @Override
      public void onError(String s) {
        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
        if(getFragmentManager().getBackStackEntryCount() > 0) {
          getFragmentManager().popBackStack();
        }
      }
    });
  }
}
