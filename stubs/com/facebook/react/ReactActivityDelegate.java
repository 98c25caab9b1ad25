// Stand-in for React Native's ReactActivityDelegate: instead of starting the JavaScript runtime it
// puts an empty root view, tagged with the main component's name, where that component would render.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  protected Activity getPlainActivity() {
    return mActivity;
  }

  public void onCreate(Bundle savedInstanceState) {
    FrameLayout root = new FrameLayout(mActivity);
    root.setTag(mMainComponentName);
    mActivity.setContentView(root);
  }

  /** True when JavaScript handled back; with no JavaScript here, never. */
  public boolean onBackPressed() {
    return false;
  }
}
