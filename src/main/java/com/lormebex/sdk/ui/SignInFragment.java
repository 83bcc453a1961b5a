/*
 * Shows the sign-in screen: an email and password form, up to five third-party login buttons, and
 * links to sign-up, password reset, quick play and a dropdown of earlier usernames. onCreate gets
 * the PassportManager, and onCreateView inflates the layout, finds the views and fills the
 * provider buttons from the SDK settings. onActivityCreated then prefills the username and wires
 * the click handlers, so it relies on the views found before. Provider logins that already hold a
 * usable token go straight to PassportManager and close the host activity on success, and activity
 * results are handed to PassportManager first.
 */
package com.lormebex.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.SDKSettings;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.passport.LoginCallback2;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.text.ErrorTextWatcher;
import com.lormebex.sdk.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SignInFragment extends BaseFragment {

  public static final String SIGN_IN_TAG = "SignInFragment";

  private static final String TAG = "SignInFragment";

  /**
   * Obtained in onCreate, before any view exists, so every handler set up later can use it.
   */
  private PassportManager passportManager;

  /**
   * Shared by all five provider slots. onCreateView stores the provider constant as each used
   * slot's tag, and this switch dispatches on that tag, so only the tag matters and not the slot
   * position.
   */
  View.OnClickListener loginItemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch ((Integer) v.getTag()) {
        case SDKSettings.THIRD_SUPPORT_FB: {
          // Facebook
          if (FBAccessToken.getCurrentAccessToken() == null
                  || FBAccessToken.getCurrentAccessToken().isExpired()) {
            // With no token or an expired one, the dialog handles the Facebook sign-in instead;
            // setRetainInstance(true) keeps the dialog fragment instance across activity
            // recreation such as a rotation.
            FbTokenRefreshDialog dialog = new FbTokenRefreshDialog();
            dialog.setRetainInstance(true);
            dialog.show(getFragmentManager(), "fb");
          } else {
            // A current, unexpired token lets the login go straight to PassportManager without any
            // dialog.
            passportManager.fbLoginWithCallback(new LoginCallback2() {
              @Override
              public void onResult(boolean isSuccess, Object... objs) {
                // The login counts as finished only when isSuccess is true and the first result
                // object is the Integer 0; the getActivity null check covers a callback that
                // arrives after the fragment has been detached.
                if (isSuccess && Integer.valueOf(0) == objs[0]) {
                  if (getActivity() != null)
                    getActivity().finish();
                }
              }
            });
          }
          break;
        }

        case SDKSettings.THIRD_SUPPORT_VK: {
          // VK
          passportManager.vkLogin(SignInFragment.this);
          break;
        }

        case SDKSettings.THIRD_SUPPORT_WECHAT: {
          // WeChat
          passportManager.wechatLogin();
          break;
        }

        case SDKSettings.THIRD_SUPPORT_GOOGLE: {
          // Google
          if (GoogleAccessToken.getCurrent() == null || GoogleAccessToken.getCurrent().isExpired()) {
            // Same pattern as Facebook: the retained dialog performs the Google sign-in when there
            // is no current token or it has expired.
            GoogleLoginDialog dialog = new GoogleLoginDialog();
            dialog.setRetainInstance(true);
            dialog.show(getFragmentManager(), "google");
          } else {
            passportManager.googleLoginWithCallback(new LoginCallback2() {
              @Override
              public void onResult(boolean isSuccess, Object... objs) {
                if (isSuccess && Integer.valueOf(0) == objs[0]) {
                  if (getActivity() != null)
                    getActivity().finish();
                }
              }
            });
          }
          break;
        }

        case SDKSettings.THIRD_SUPPORT_LINE: {
          // LINE
          if (LineAccessToken.getCurrent() == null || LineAccessToken.getCurrent().isRefreshNeeded()) {
            // LINE decides with isRefreshNeeded rather than isExpired, so a token that still works
            // but needs refreshing also goes through the dialog.
            LineLoginDialog dialog = new LineLoginDialog();
            dialog.setRetainInstance(true);
            dialog.show(getFragmentManager(), "line");
          } else {
            passportManager.lineLoginWithCallback(new LoginCallback2() {
              @Override
              public void onResult(boolean isSuccess, Object... objs) {
                if (isSuccess && Integer.valueOf(0) == objs[0]) {
                  if (getActivity() != null)
                    getActivity().finish();
                }
              }
            });
          }
          break;
        }
      }
    }
  };
  private ImageView dropDownButton;
  /**
   * Built once by initHistoryPopup and then reused; it stays null until onActivityCreated has run,
   * which showHistoryPopup checks.
   */
  private PopupWindow historyPopup;
  private EditText usernameField;
  private EditText passwordField;
  private Button loginButton;
  private Button registerButton;
  private TextView forgotPasswordView;
  private TextView playLink;
  private TextView errorText;

  /**
   * The three name arrays and the three view arrays are parallel by index: slot i uses
   * loginItemIds[i], loginIconIds[i] and loginTextIds[i]. All six have length 5, matching the five
   * providers onCreateView can add.
   */
  private String[] loginItemIds = {"login1", "login2","login3", "login4","login5"};
  private String[] loginIconIds = {"ic_login1", "ic_login2","ic_login3", "ic_login4", "ic_login5"};
  private String[] loginTextIds = {"text_login1", "text_login2","text_login3", "text_login4", "text_login5"};
  private View[] loginItemViews = new View[5];
  private ImageView[] loginIconViews = new ImageView[5];
  private TextView[] loginTextViews = new TextView[5];

  /**
   * Enabled providers in display order, each stored as (provider constant, (drawable name, string
   * name)); entry i fills slot i of the view arrays.
   */
  private List<Pair<Integer,Pair<String,String>>> thirdPartyLogins = new ArrayList<>();


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    passportManager = PassportManager.getInstance(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout name is chosen by the orientation setting, so both layouts must define every view
    // id looked up below.
    View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),
            GumpSDK.getSettings().isScreenLandscape() ? "fragment_signin_land" : "fragment_signin"),container, false);

    usernameField = (EditText) view.findViewById(ResourceUtils.getViewId(getActivity(), "username"));
    passwordField = (EditText) view.findViewById(ResourceUtils.getViewId(getActivity(), "pwd"));
    loginButton = (Button) view.findViewById(ResourceUtils.getViewId(getActivity(), "gump_login"));
    registerButton = (Button) view.findViewById(ResourceUtils.getViewId(getActivity(), "gump_reg"));
    playLink = (TextView) view.findViewById(ResourceUtils.getViewId(getActivity(), "play"));

    // Each of the five slots gets the shared click listener, even if no provider is placed in it.
    for(int i=0;i<loginItemIds.length;i++){
      loginItemViews[i] = view.findViewById(ResourceUtils.getViewId(getActivity(), loginItemIds[i]));
      loginIconViews[i] = (ImageView) view.findViewById(ResourceUtils.getViewId(getActivity(), loginIconIds[i]));
      loginTextViews[i] = (TextView) view.findViewById(ResourceUtils.getViewId(getActivity(), loginTextIds[i]));
      loginItemViews[i].setOnClickListener(loginItemClickListener);
    }
    forgotPasswordView = (TextView) view.findViewById(ResourceUtils.getViewId(getActivity(), "mod_pwd"));
    dropDownButton = (ImageView) view.findViewById(ResourceUtils.getViewId(getActivity(), "drop_down"));
    errorText = (TextView) view.findViewById(ResourceUtils.getViewId(getActivity(), "tv_error"));

    TextView otherPlat = (TextView) view.findViewById(ResourceUtils.getViewId(getActivity(),"other_plat"));

    // Cleared first because onCreateView runs again whenever the view is recreated, for example on
    // returning from the back stack. Without this the list would collect duplicates beyond the
    // five slots.
    thirdPartyLogins.clear();
    if(GumpSDK.getSettings().isFbEnable()){
      thirdPartyLogins.add(Pair.create(SDKSettings.THIRD_SUPPORT_FB,Pair.create("ic_fb","text_fb")));
    }
    if(GumpSDK.getSettings().isVkEnable()){
      thirdPartyLogins.add(Pair.create(SDKSettings.THIRD_SUPPORT_VK,Pair.create("ic_vk","text_vk")));
    }
    if(GumpSDK.getSettings().isGoogleEnable()){
      thirdPartyLogins.add(Pair.create(SDKSettings.THIRD_SUPPORT_GOOGLE,Pair.create("ic_google","text_google")));
    }
    // WeChat needs both the setting and the app being installed on the device.
    if(GumpSDK.getSettings().isWechatEnable() && passportManager.isWechatInstalled()){
      thirdPartyLogins.add(Pair.create(SDKSettings.THIRD_SUPPORT_WECHAT,Pair.create("ic_wechat","text_wechat")));
    }
    if(GumpSDK.getSettings().isLineEnable()){
      thirdPartyLogins.add(Pair.create(SDKSettings.THIRD_SUPPORT_LINE,Pair.create("ic_line","text_line")));
    }



    // Fills slots in list order. For example, with only Facebook and Google enabled, slot 0 shows
    // Facebook and slot 1 Google, while slots 2 to 4 keep their layout defaults with no tag. At
    // most five entries can exist, so i stays inside the arrays.
    for(int i=0;i < thirdPartyLogins.size();i++){
      Log.i(TAG, i + " login icon:" + thirdPartyLogins.get(i));
      loginIconViews[i].setImageResource(ResourceUtils.getDrawableId(getActivity(),thirdPartyLogins.get(i).second.first));
      loginTextViews[i].setText(ResourceUtils.getString(getActivity(),thirdPartyLogins.get(i).second.second));
      loginItemViews[i].setTag(thirdPartyLogins.get(i).first);
      loginItemViews[i].setVisibility(View.VISIBLE);
    }

    // A third-party spec of 0 hides the other-platform label.
    if(GumpSDK.getSettings().getThirdSupportSpec() == 0){
      otherPlat.setVisibility(View.GONE);
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // prefill the user name when the last login used an account
    if (GumpPreference.getInstance(getActivity()).getLastLoginType() == GumpPreference.ACCOUNT_TYPE_REG) {
      // Only done after an account login; SignUpFragment stores this login type and the name when
      // a registration succeeds.
      String lastUsername = GumpPreference.getInstance(getActivity()).getQuickUname();
      usernameField.setText("" + lastUsername);
    }

    // Both watchers share the one error view.
    usernameField.addTextChangedListener(new ErrorTextWatcher(errorText));
    passwordField.addTextChangedListener(new ErrorTextWatcher(errorText));

    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Checks run in order and stop at the first failure, so only one message shows: a username
        // of at least 4 characters, then a valid email, then a password of 6 to 20 characters
        // inclusive. For example, a 5-character password gets illegal_pwd_tip even with a valid
        // email.
        String email = usernameField.getText().toString();
        String pwd = passwordField.getText().toString();


        if (TextUtils.isEmpty(email) || email.length() < 4) {
          errorText.setText(ResourceUtils.getString(getActivity(), "illegal_uname_tip"));
          return;
        }

        if (!DeviceInfo.isValidEmail(email)) {
          errorText.setText(ResourceUtils.getString(getActivity(), "invalid_email"));
          return;
        }

        if (TextUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 20) {
          errorText.setText(ResourceUtils.getString(getActivity(), "illegal_pwd_tip"));
          return;
        }

        // Failures reported by PassportManager are shown in the same error view.
        passportManager.accountLogin(getActivity(), email, pwd, new PassportManager.ErrorListener() {
          @Override
          public void onError(String s) {
            errorText.setText(s);
          }
        });
      }
    });

    registerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Replaces the view with id login_root and records the step under the back-stack name
        // login, so the back key, or SignUpFragment's back button, returns to this screen.
        getFragmentManager().beginTransaction()
          .addToBackStack("login")
          .replace(ResourceUtils.getViewId(getActivity(), "login_root"),new SignUpFragment())
          .commit();
      }
    });

    playLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        passportManager.quickRegister(getActivity());
      }
    });

    forgotPasswordView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // isForgotPassword is set before the commit, so the new fragment already has it when it is
        // created.
        ModifyPasswordFragment findPwdFragment = new ModifyPasswordFragment();
        findPwdFragment.isForgotPassword = true;
        getFragmentManager().beginTransaction()
          .addToBackStack("login")
          .replace(ResourceUtils.getViewId(getActivity(), "login_root"),findPwdFragment)
          .commit();
      }
    });

    dropDownButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i(TAG, "click dropdown");
        // If an input method is active, the soft keyboard is toggled first so the popup below the
        // username field is not drawn under it.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputMethodManager.isActive())
        {
          inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        showHistoryPopup(usernameField);
      }
    });

    // Built last, after all views exist; until then showHistoryPopup does nothing.
    initHistoryPopup();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // PassportManager gets the first chance at every result, and only results it does not claim go
    // to the default handling. LoginContainerFragment forwards its results here.
    if (!passportManager.handleActivityResult(requestCode,resultCode,data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }


  private void initHistoryPopup() {
    // Guarded so the popup is built once per fragment instance; the username history is read at
    // that time.
    if (historyPopup == null) {
      List<String> data = GumpPreference.getInstance(getActivity().getApplicationContext())
              .getUserHistory();
      View view = LayoutInflater.from(getActivity()).inflate(ResourceUtils.
              getLayoutId(getActivity(), "user_history_window"), null);
      ListView listView = (ListView) view.findViewById(ResourceUtils.
              getViewId(getActivity(), "history_list"));

      ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
              ResourceUtils.getLayoutId(getActivity(), "item_drop_down"),
              ResourceUtils.getViewId(getActivity(), "tv_item"), data);
      listView.setAdapter(arrayAdapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Choosing an entry copies it into the username field and closes the popup.
          String item = (String) parent.getAdapter().getItem(position);
          usernameField.setText(item);
          historyPopup.dismiss();
        }
      });
      // The popup is 165 by 100 density-independent pixels, converted to pixels for the current
      // screen; the true flag passed to the constructor makes it focusable.
      int convertedWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165, getResources().getDisplayMetrics());

      int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
      historyPopup = new PopupWindow(view, convertedWidth, height, true);
      historyPopup.setTouchable(true);
      // Touches outside the popup are also delivered to the popup window.
      historyPopup.setOutsideTouchable(true);
    }
  }

  private void showHistoryPopup(View anchorView) {
    if(historyPopup != null) {
      // Shifts the popup 18 dp to the right of the anchor's left edge, with no vertical offset.
      int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
              18,
              getResources().getDisplayMetrics());
      Log.i("popwindow", "show");
      historyPopup.showAsDropDown(anchorView, offset, 0);
    }
  }
}
