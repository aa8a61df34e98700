/*
 * Launches the app through its launcher intent under Robolectric and checks MainActivity's React
 * setup and back handling. The activity must register the splash screen, wrap a default delegate
 * in Expo's wrapper and load the component named main.
 */
package com.obverel.privatevault

import android.os.Build
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherOpensMainLoadingMainThroughTheExpoWrapper() {
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        val activity = launchFromLauncher() as MainActivity

        assertSame(activity, SplashScreenManager.registeredActivity)
        val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
        assertTrue(delegate.delegate is DefaultReactActivityDelegate)
        assertEquals("main", delegate.mainComponentName)
        // The ReactActivityDelegate used here puts a view showing the component name into the
        // content, so this text shows main was loaded.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertEquals("main", content.text.toString())
    }

    @Test
    fun backMovesTheTaskToTheBackOnAndroid11AndBelowAndFinishesAbove() {
        val current = launchFromLauncher()
        // At the test's default SDK level, back must finish the activity.
        current.onBackPressed()
        assertFalse(shadowOf(current).isTaskMovedToBack)
        assertTrue(current.isFinishing)

        // Setting SDK_INT to R, Android 11, before launching makes back move the task to the back
        // instead.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        val old = launchFromLauncher()
        old.onBackPressed()
        assertTrue(shadowOf(old).isTaskMovedToBack)
        assertFalse(old.isFinishing)
    }
}
