package com.obverel.privatevault

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		SplashScreenManager.registerOnActivity(this)
		// The saved instance state is not passed on to super.
		super.onCreate(null)
	}

	/**
	 * Returns the name of the main component registered from JavaScript. This is used to schedule
	 * rendering of the component.
	 */
	override fun getMainComponentName(): String = "main"

	override fun invokeDefaultOnBackPressed() {
		// On Android 11 and below, the task is moved to the back instead of finishing the activity.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			if (!moveTaskToBack(false)) {
				// If the task cannot be moved to the back, fall back to the default handling.
				super.invokeDefaultOnBackPressed()
			}
			return
		}

		super.invokeDefaultOnBackPressed()
	}

	/**
	 * Returns the instance of the [ReactActivityDelegate], a [DefaultReactActivityDelegate]
	 * wrapped in a [ReactActivityDelegateWrapper].
	 */
	override fun createReactActivityDelegate(): ReactActivityDelegate =
		ReactActivityDelegateWrapper(
			this,
			true,
			object : DefaultReactActivityDelegate(
				this,
				mainComponentName,
				DefaultNewArchitectureEntryPoint.fabricEnabled
			) {})
}
