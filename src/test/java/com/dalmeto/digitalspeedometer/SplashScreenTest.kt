/*
 * Checks that the manifest's launcher is SplashScreen and that it shows the app name in red in its
 * own font. It then checks that it starts DigitalSpeedometer and finishes exactly two seconds
 * after creation.
 */
package com.dalmeto.digitalspeedometer

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    @Test
    fun launcherSplashShowsRedNameThenStartsTheSpeedometerAfterTwoSeconds() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Resolved the way a launcher does, through the manifest's MAIN and LAUNCHER intent
        // filter.
        assertEquals(SplashScreen::class.java.name, app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name)

        // Created only, so that no frame moves the clock before the two seconds are counted.
        val splash = Robolectric.buildActivity(SplashScreen::class.java, launch).create().get()
        val text = splash.findViewById<TextView>(ViewIds.splashTextId)
        assertEquals(app.getString(R.string.app_name), text.text.toString())
        assertEquals(Color.RED, text.currentTextColor)
        assertTrue(shadowOf(text.typeface).fontDescription.familyName.endsWith("markerfeltnormal.ttf"))

        // 1999 ms runs every task due before the two seconds, and nothing has started yet; the
        // next millisecond reaches 2000, where the hand-off runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(DigitalSpeedometer::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // The splash finishes itself as it hands over, so Back does not return to it.
        assertTrue(splash.isFinishing)
    }
}
