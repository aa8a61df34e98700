/* Stand-in for React Native's ReactNativeHost: it lists the application's packages. */
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {}

  public abstract List<ReactPackage> getPackages();
}
