/*
 * Stand-in for React Native's ReactActivityDelegate. No JavaScript runs here: on create it loads
 * the component named by its main component name into the activity's content as a view showing
 * that name.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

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

  public void onCreate(Bundle savedInstanceState) {
    loadApp(getMainComponentName());
  }

  protected void loadApp(String appKey) {
    TextView rootView = new TextView(mActivity);
    rootView.setText(appKey);
    mActivity.setContentView(rootView);
  }
}
