// Stand-in for Expo's ReactActivityDelegateWrapper: wraps the app's delegate so that Expo's
// lifecycle listeners could join in, and hands every call on to the wrapped delegate.
package expo.modules;

import android.app.Activity;
import android.os.Bundle;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final boolean mIsNewArchitectureEnabled;
  private final ReactActivityDelegate mDelegate;

  public ReactActivityDelegateWrapper(Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    mIsNewArchitectureEnabled = isNewArchitectureEnabled;
    mDelegate = delegate;
  }

  public ReactActivityDelegate getDelegate() {
    return mDelegate;
  }

  public boolean isNewArchitectureEnabled() {
    return mIsNewArchitectureEnabled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  public boolean onBackPressed() {
    return mDelegate.onBackPressed();
  }
}
