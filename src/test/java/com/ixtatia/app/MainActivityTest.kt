/*
 * Runs MainActivity under Robolectric. One test checks the theme, the delegate wrapping and the
 * root view after launch. Two check what back does at each SDK level. The Android 11 test
 * overwrites Build.VERSION.SDK_INT only after setup, and the @After hook writes the saved value
 * back so later tests see the real level.
 */
package com.ixtatia.app

import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Read when the test instance is built, before any test overwrites it, so restoreSdk has the
   * real level to put back.
   */
  private val sdk = Build.VERSION.SDK_INT

  @After
  fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

  @Test
  fun launchSetsAppThemeAndWrapsTheDefaultDelegateForMain() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup(Bundle()).get()

    assertEquals(R.style.AppTheme, activity.themeResId)
    val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(delegate.delegate is DefaultReactActivityDelegate)
    assertEquals("main", delegate.mainComponentName)
    // The first child of the content view must be a FrameLayout whose tag is the main component
    // name.
    val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    assertEquals("main", root.tag)
  }

  @Test
  fun backOnNewAndroidFinishesTheActivity() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    activity.onBackPressed()

    assertTrue(activity.isFinishing)
  }

  @Test
  fun backOnAndroid11SendsTheRootTaskToTheBackground() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Set after setup, so the launch ran at the default level and only onBackPressed sees R.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)

    activity.onBackPressed()

    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }
}
