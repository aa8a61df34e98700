/* Stand-in for Expo's ReactActivityDelegateWrapper: it forwards to the delegate it wraps. */
package expo.modules;

import android.os.Bundle;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate mDelegate;

  public ReactActivityDelegateWrapper(
      ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    mDelegate = delegate;
  }

  public ReactActivityDelegate getDelegate() {
    return mDelegate;
  }

  @Override
  public String getMainComponentName() {
    return mDelegate.getMainComponentName();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Forwards only to the wrapped delegate; Expo's wrapper also notifies its modules' lifecycle
    // listeners.
    mDelegate.onCreate(savedInstanceState);
  }
}
