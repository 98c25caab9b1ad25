// Stand-in for React Native's DefaultReactActivityDelegate: a ReactActivityDelegate that remembers
// whether Fabric (the New Architecture renderer) was asked for.
package com.facebook.react.defaults;

import android.app.Activity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  private final boolean mFabricEnabled;

  public DefaultReactActivityDelegate(Activity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
    mFabricEnabled = fabricEnabled;
  }

  public boolean isFabricEnabled() {
    return mFabricEnabled;
  }
}
