/* Stand-in for React Native's ReactNativeHost: it holds the application and lists its packages. */
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public Application getApplication() {
    return mApplication;
  }

  public abstract List<ReactPackage> getPackages();
}
