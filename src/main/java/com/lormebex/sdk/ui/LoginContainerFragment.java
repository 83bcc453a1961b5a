package com.lormebex.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.ui.base.BaseFragment;

/**
 * This fragment acts as the container for the login screens.
 */
@Deprecated
public class LoginContainerFragment extends BaseFragment {

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // Create a very simple layout that is just a container for the Fragment.
    View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "fragment_container"), container, false);

    return view;
  }

  /**
   * Adds the sign-in screen when the fragment is created for the first time, and finds the
   * restored one when it is recreated.
   */
  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (savedInstanceState == null) {
      signInFragment = new SignInFragment();
      getChildFragmentManager().beginTransaction()
              .add(ResourceUtils.getViewId(getActivity(), "container"), signInFragment)
              .commit();
    } else {
      signInFragment = (SignInFragment) getChildFragmentManager()
              .findFragmentById(ResourceUtils.getViewId(getActivity(), "container"));
    }

  }

  /** receives the activity results forwarded by this container */
  private SignInFragment signInFragment;
  public static final String SIGN_CONTAINER = "sign_container";

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    signInFragment.onActivityResult(requestCode,resultCode,data);
  }
}
