/*
 * Base class for the SDK's screens. It keeps at most one progress dialog per tag and logs page
 * names at debug level.
 */
package com.lormebex.sdk.ui.base;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.lormebex.sdk.notify.Logger;
import com.lormebex.sdk.notify.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the SDK's screens: progress dialogs by tag, and page tracking.
 */
public class BaseFragment extends Fragment {

  private final Map<String, ProgressDialog> progressDialogs = new HashMap<String, ProgressDialog>();

  public void showProgress(String tag) {
    // A tag that already has a dialog keeps it. dismissProgress removes the entry, so that tag can
    // be shown again.
    if (getActivity() == null || progressDialogs.containsKey(tag)) {
      return;
    }
    progressDialogs.put(tag, ProgressDialog.show(getActivity(), "", ResourceUtils.getString(getActivity(), "loading")));
  }

  public void dismissProgress(String tag) {
    ProgressDialog dialog = progressDialogs.remove(tag);
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  public void trackPage(String name) {
    Logger.debug("Track", "page " + name);
  }
}
