package com.dalmeto.digitalspeedometer

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.same
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.timeout
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DigitalSpeedometerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Mode 0 is MODE_PRIVATE; Robolectric gives every test fresh preferences, so values written
     * here apply to that test only.
     */
    private val prefs = app.getSharedPreferences("MyPrefsFile", 0)

    /**
     * The grant has to come before setup(), which runs the whole start-up; with granted false the
     * permission stays denied, as Robolectric begins.
     */
    private fun start(granted: Boolean = true): ActivityController<DigitalSpeedometer> {
        if (granted) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        return Robolectric.buildActivity(DigitalSpeedometer::class.java).setup()
    }

    private fun DigitalSpeedometer.view(id: Int) = findViewById<TextView>(id)
    private fun DigitalSpeedometer.text(id: Int) = view(id).text.toString()
    /**
     * The listeners registered for the GPS provider; an empty list means the activity is receiving
     * no fixes.
     */
    private fun DigitalSpeedometer.gpsListeners() =
        shadowOf(getSystemService(LocationManager::class.java)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)
    /**
     * Fails with a ClassCastException if the layout's background is anything but a plain colour.
     */
    private fun DigitalSpeedometer.background() = (findViewById<View>(R.id.ConstraintLayout).background as ColorDrawable).color
    /**
     * Goes through the activity's onOptionsItemSelected, as a tap on the menu would.
     */
    private fun DigitalSpeedometer.tap(item: Int) = shadowOf(this).clickMenuItem(item)

    /** Runs the main looper until the coroutines that the app sends to Dispatchers.IO post back. */
    private fun awaitMain(done: () -> Boolean) {
        // done is checked before any wait, so a condition already met returns at once; otherwise
        // the loop polls every 10 ms for at most five seconds of wall time, each time running what
        // has been posted to the main looper.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Messages in logging order, each the event name, followed by a space and the Bundle's text
     * when parameters were given.
     */
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    private fun pickInDialog(color: Int, button: Int) {
        val dialog = ShadowDialog.getLatestDialog() as ColorPickerDialog
        // Relies on the dialog's layout: the picker is the first child of the first child of the
        // custom content frame.
        val frame = dialog.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ViewGroup
        (frame.getChildAt(0) as ColorPickerView).setColor(color)
        // Either button must close the dialog; idling lets whatever the click posted run before
        // the check.
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /** A billing client whose setup answers OK; the real one finds no store app here. */
    private fun DigitalSpeedometer.useConnectedClient(): BillingClient {
        // Only startConnection is stubbed; every other call returns Mockito's defaults unless a
        // test adds an answer.
        val client = mock(BillingClient::class.java)
        // The listener is told OK at once, on the calling thread, inside startConnection.
        doAnswer { (it.arguments[0] as BillingClientStateListener).onBillingSetupFinished(result(BillingResponseCode.OK)) }
            .`when`(client).startConnection(any())
        // Writes the private field by reflection, so renaming that field breaks these tests.
        DigitalSpeedometer::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(this, client)
        return client
    }

    @Test
    fun mainScreenIsFullscreenWithStoredSizeAndColours() {
        // Stored before start, so these are the values the activity's start-up reads.
        prefs.edit().putInt("speedSizePortrait", 250).putInt("textColor", Color.YELLOW).putInt("backColor", Color.BLUE).commit()
        val activity = start().get()
        val flags = WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        // Masking keeps only the two flags, so other window flags set by the platform do not
        // matter.
        assertEquals(flags, activity.window.attributes.flags and flags)
        assertFalse(activity.actionBar!!.isShowing)
        val speed = activity.view(ViewIds.speed)
        // Both views show "-" until the first fix.
        assertEquals("-", speed.text.toString())
        assertEquals("-", activity.text(ViewIds.direction))
        assertTrue(shadowOf(speed.typeface).fontDescription.familyName.endsWith("digital.ttf"))
        assertEquals(250f, speed.textSize)
        assertEquals(Color.YELLOW, speed.currentTextColor)
        assertEquals(Color.BLUE, activity.background())
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeReadsAndStoresItsOwnTextSize() {
        // Landscape and portrait sizes go under separate keys; only the key for the current
        // orientation is shown, edited and stored.
        prefs.edit().putInt("speedSizeLandscape", 150).putInt("speedSizePortrait", 400).commit()
        val activity = start().get()
        assertEquals(150f, activity.view(ViewIds.speed).textSize)
        activity.tap(R.id.fontSize)
        val dialog = ShadowDialog.getLatestDialog()
        val seekbar = dialog.findViewById<SeekBar>(R.id.your_dialog_seekbar)
        // The seek bar starts at the stored landscape size, not at the portrait 400.
        assertEquals(150, seekbar.progress)
        seekbar.progress = 180
        dialog.findViewById<Button>(R.id.your_dialog_button).performClick()
        assertEquals(180, prefs.getInt("speedSizeLandscape", 0))
        assertEquals(400, prefs.getInt("speedSizePortrait", 0))
    }

    @Test
    fun grantedPermissionStartsGpsAndWarnsUntilOk() {
        // Without the grant the activity asks during start-up, with request code 1985, and
        // registers no GPS listener until it gets an answer.
        val activity = start(granted = false).get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1985, request.requestCode)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), request.requestedPermissions)
        assertTrue(activity.gpsListeners().isEmpty())

        // The shadow grant comes first so that checks made after the result agree with it.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(1985, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, activity.gpsListeners().size)
        // Granting also shows the warning; OK stores seenWarning, and a second grant then opens no
        // new warning, so the latest dialog stays the same object.
        val warning = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.warning), shadowOf(warning).message.toString())
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.getBoolean("seenWarning", false))

        activity.onRequestPermissionsResult(1985, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun emptyPermissionResultChangesNothingAndDenialShowsTheNeed() {
        val controller = start(granted = false)
        val activity = controller.get()
        // An empty result, as Android gives when a request is interrupted, leaves the view at "-"
        // and opens no dialog.
        activity.onRequestPermissionsResult(1985, arrayOf(), intArrayOf())
        assertEquals("-", activity.text(ViewIds.speed))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val request = shadowOf(activity).lastRequestedPermission
        // A denial puts the need_permission text where the speed goes and starts no GPS updates.
        activity.onRequestPermissionsResult(1985, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.need_permission), activity.text(ViewIds.speed))
        assertTrue(activity.gpsListeners().isEmpty())
        // Resuming after the prompt does not ask again.
        controller.pause().resume()
        assertSame(request, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun storedLocationRequestAsksForPermissionFromTheMenu() {
        val activity = start().get()
        // Revoked after start: rebuilding the menu asks for nothing while the stored flag is
        // unset.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        activity.invalidateOptionsMenu()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).lastRequestedPermission)

        // This flag lives in the default preferences, not in MyPrefsFile, and its key is used
        // exactly as spelled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("requesting_locaction_updates", true).commit()
        activity.invalidateOptionsMenu()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1985, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun fixShowsRoundedSpeedInTheChosenUnitAndCompassPoint() {
        val activity = start().get()
        Start.fix(activity, 13.4f, 95f) // 48.24 km/h, 29.98 mph
        // Speed is shown in mph until metric is set, rounded to a whole number; bearing 95 lies in
        // the E sector, 67 to 111.9.
        assertEquals("30", activity.text(ViewIds.speed))
        assertEquals("E", activity.text(ViewIds.direction))
        Start.fix(activity, 0.2f, 300f) // 0.72 km/h: the bearing is kept
        assertEquals("0", activity.text(ViewIds.speed))
        assertEquals("E", activity.text(ViewIds.direction))

        // The preferences change without the menu, yet the next fix already uses both: 48.24 km/h
        // shows as "48", bearing 200 falls in S, and HUD mirrors both views.
        prefs.edit().putBoolean("metric", true).putBoolean("HUD", true).commit()
        Start.fix(activity, 13.4f, 200f)
        assertEquals("48", activity.text(ViewIds.speed))
        assertEquals("S", activity.text(ViewIds.direction))
        assertEquals(180f, activity.view(ViewIds.speed).rotationX)
        assertEquals(180f, activity.view(ViewIds.direction).rotationX)
    }

    @Test
    fun gpsSwitchedOffShowsInTheDirectionView() {
        val activity = start().get()
        Start.fix(activity, 13.4f, 95f)
        val locationManager = shadowOf(activity.getSystemService(LocationManager::class.java))
        // Switching the provider off puts the gpsoff text in the direction view while the last
        // speed stays.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.gpsoff), activity.text(ViewIds.direction))
        assertEquals("30", activity.text(ViewIds.speed))
    }

    @Test
    fun tapOnSpeedShowsAndHidesTheMenuBar() {
        val activity = start().get()
        // Each tap on the speed toggles the action bar, which start-up hides.
        activity.view(ViewIds.speed).performClick()
        assertTrue(activity.actionBar!!.isShowing)
        activity.view(ViewIds.speed).performClick()
        assertFalse(activity.actionBar!!.isShowing)
    }

    @Test
    fun hudFlipsBothViewsAndBack() {
        val activity = start().get()
        // Each HUD tap flips both views about the horizontal axis (rotationX 180) or back, and
        // stores the new state.
        activity.tap(R.id.HUD)
        assertEquals(180f, activity.view(ViewIds.speed).rotationX)
        assertEquals(180f, activity.view(ViewIds.direction).rotationX)
        assertTrue(prefs.getBoolean("HUD", false))
        activity.tap(R.id.HUD)
        assertEquals(0f, activity.view(ViewIds.speed).rotationX)
        assertEquals(0f, activity.view(ViewIds.direction).rotationX)
        assertFalse(prefs.getBoolean("HUD", true))
    }

    @Test
    fun unitsItemTogglesMetricAndOffersTheOtherUnit() {
        val activity = start().get()
        // The title offers the unit not in use, so with the mph default it offers km/h; the menu
        // must be rebuilt before the new title can be read.
        val item = shadowOf(activity).optionsMenu.findItem(R.id.menumetric)
        assertEquals(app.getString(R.string.changeToKPH), item.title.toString())
        activity.tap(R.id.menumetric)
        assertTrue(prefs.getBoolean("metric", false))
        activity.invalidateOptionsMenu()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.changeToMPH), shadowOf(activity).optionsMenu.findItem(R.id.menumetric).title.toString())
        // 10 m/s is exactly 36 km/h.
        Start.fix(activity, 10f, 0f)
        assertEquals("36", activity.text(ViewIds.speed))
        activity.tap(R.id.menumetric)
        assertFalse(prefs.getBoolean("metric", true))
    }

    @Test
    fun backgroundColourIsAppliedAndStoredOnOkOnly() {
        val activity = start().get()
        activity.tap(R.id.backColor)
        // Cancel leaves the default black background.
        pickInDialog(Color.RED, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(Color.BLACK, activity.background())

        activity.tap(R.id.backColor)
        // OK both applies the colour and stores it.
        pickInDialog(Color.RED, DialogInterface.BUTTON_POSITIVE)
        assertEquals(Color.RED, activity.background())
        assertEquals(Color.RED, prefs.getInt("backColor", 0))
    }

    @Test
    fun textColourIsAppliedOpaqueAndStored() {
        val activity = start().get()
        activity.tap(R.id.textColor)
        // A half-transparent blue is applied and stored with its alpha forced to full, so it
        // equals Color.BLUE.
        pickInDialog(0x800000FF.toInt(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(Color.BLUE, activity.view(ViewIds.speed).currentTextColor)
        assertEquals(Color.BLUE, activity.view(ViewIds.direction).currentTextColor)
        assertEquals(Color.BLUE, prefs.getInt("textColor", 0))
    }

    @Test
    fun textSizeDialogPreviewsAndStoresThePortraitSize() {
        prefs.edit().putInt("speedSizePortrait", 320).commit()
        val activity = start().get()
        activity.tap(R.id.fontSize)
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertEquals(Gravity.BOTTOM or Gravity.RIGHT, dialog.window!!.attributes.gravity)
        val seekbar = dialog.findViewById<SeekBar>(R.id.your_dialog_seekbar)
        assertEquals(320, seekbar.progress)
        // Moving the bar previews at once: the speed view shows the sample "99" at the new size,
        // while the stored size stays 320 until the button is pressed.
        seekbar.progress = 250
        assertEquals("99", activity.text(ViewIds.speed))
        assertEquals(250f, activity.view(ViewIds.speed).textSize)
        assertEquals(320, prefs.getInt("speedSizePortrait", 0))
        // The button stores the size and closes the dialog.
        dialog.findViewById<Button>(R.id.your_dialog_button).performClick()
        assertEquals(250, prefs.getInt("speedSizePortrait", 0))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun feedbackOpensTheStorePage() {
        val activity = start().get()
        // Opens the store page for the app's own package with ACTION_VIEW.
        activity.tap(R.id.leavefeedback)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("market://details?id=com.dalmeto.digitalspeedometer"), intent.data)
    }

    @Test
    fun goProWithoutAStoreLogsCheckoutAndStops() {
        // The real billing client finds no store app under Robolectric, so its connection reports
        // BILLING_UNAVAILABLE; the activity logs the checkout, then the failed connection with the
        // code in a Bundle's text form.
        val activity = start().get()
        activity.tap(R.id.gopro)
        assertTrue(events().contains("begin_checkout"))
        assertTrue(events().contains("start_connection Bundle[{billing_responseCode=${BillingResponseCode.BILLING_UNAVAILABLE}}]"))
    }

    @Test
    fun goProQueriesTheProductAndLaunchesTheBillingFlow() {
        val activity = start().get()
        val client = activity.useConnectedClient()
        // Built from JSON as the store returns it; the query is answered at once with this one
        // product, and launchBillingFlow reports OK.
        val details = SkuDetails("""{"productId":"remove_ads_299","type":"inapp"}""")
        doAnswer { (it.arguments[1] as SkuDetailsResponseListener).onSkuDetailsResponse(result(BillingResponseCode.OK), listOf(details)) }
            .`when`(client).querySkuDetailsAsync(any(), any())
        doAnswer { result(BillingResponseCode.OK) }.`when`(client).launchBillingFlow(any(), any())

        activity.tap(R.id.gopro)
        val query = ArgumentCaptor.forClass(SkuDetailsParams::class.java)
        // Waits up to five seconds because the flow may finish off the test thread; the query is
        // checked after the launch has been seen, so it needs no timeout.
        verify(client, timeout(5000)).launchBillingFlow(same(activity), any(BillingFlowParams::class.java))
        verify(client).querySkuDetailsAsync(query.capture(), any())
        assertEquals(listOf("remove_ads_299"), query.value.skusList)
        assertEquals(BillingClient.SkuType.INAPP, query.value.skuType)
    }

    @Test
    fun onlyCompletedUnacknowledgedPurchasesAreAcknowledged() = runBlocking {
        val activity = start().get()
        val client = activity.useConnectedClient()
        doAnswer { (it.arguments[1] as AcknowledgePurchaseResponseListener).onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)) }
            .`when`(client).acknowledgePurchase(any(), any())
        // Purchases built from JSON, where state 4 is pending and state 0 completed; only the one
        // both completed and unacknowledged is acknowledged, by its token.
        fun purchase(state: Int, acknowledged: Boolean, token: String) =
            Purchase("""{"purchaseState":$state,"acknowledged":$acknowledged,"purchaseToken":"$token"}""", "")

        activity.handlePurchase(purchase(4, false, "pending"))
        activity.handlePurchase(purchase(0, true, "acknowledged"))
        activity.handlePurchase(purchase(0, false, "new"))
        val params = ArgumentCaptor.forClass(AcknowledgePurchaseParams::class.java)
        verify(client).acknowledgePurchase(params.capture(), any())
        assertEquals("new", params.value.purchaseToken)
        // Only that purchase produces a billing_handlePurchase event.
        assertEquals(1, events().count { it.startsWith("billing_handlePurchase") })
    }

    @Test
    fun unpaidAppShowsTheBannerOnResume() {
        val activity = start().get()
        // No client is mocked here; the banner is shown by work that ends on the main looper after
        // resume, hence the polling.
        val banner = activity.findViewById<View>(ViewIds.adView)
        awaitMain { banner.visibility == View.VISIBLE }
    }

    @Test
    fun purchaseHistoryDecidesBetweenBannerAndPaid() {
        // Only created, so the mock is in place before start and resume reach the billing client.
        val controller = Robolectric.buildActivity(DigitalSpeedometer::class.java).create()
        val activity = controller.get()
        val client = activity.useConnectedClient()
        // The answer reads history each time it runs, so reassigning the list changes what the
        // next resume finds.
        var history = listOf<PurchaseHistoryRecord>()
        doAnswer { (it.arguments[1] as PurchaseHistoryResponseListener).onPurchaseHistoryResponse(result(BillingResponseCode.OK), history) }
            .`when`(client).queryPurchaseHistoryAsync(any(), any())
        val banner = activity.findViewById<View>(ViewIds.adView)

        controller.start().resume().visible()
        awaitMain { banner.visibility == View.VISIBLE }
        // A past purchase of remove_ads_299 hides the banner and the gopro item after the next
        // resume.
        history = listOf(PurchaseHistoryRecord("""{"productId":"remove_ads_299","purchaseToken":"t"}""", ""))
        controller.pause().resume()
        awaitMain { banner.visibility == View.GONE }
        assertFalse(shadowOf(activity).optionsMenu.findItem(R.id.gopro).isVisible)
    }

    @Test
    fun pauseStoresColoursAndStopsGpsUntilResume() {
        val controller = start()
        val activity = controller.get()
        // Cleared after start, so the values below can only come from pause, which writes the
        // current colours: white text on black by default.
        prefs.edit().clear().commit()
        controller.pause()
        assertEquals(Color.WHITE, prefs.getInt("textColor", 0))
        assertEquals(Color.BLACK, prefs.getInt("backColor", 0))
        // Pause unregisters the GPS listener, and resume registers exactly one again.
        assertTrue(activity.gpsListeners().isEmpty())
        controller.resume()
        assertEquals(1, activity.gpsListeners().size)
    }

    @Test
    fun recreationKeepsColoursAndSpeeds() {
        prefs.edit().putInt("textColor", Color.GREEN).commit()
        val controller = start()
        // 10 m/s is saved as 36 km/h and as 22.37 mph (10 x 2.23694).
        Start.fix(controller.get(), 10f, 0f)
        val saved = Bundle()
        controller.saveInstanceState(saved)
        assertEquals(36f, saved.getFloat("speedkph"), 0.01f)
        assertEquals(22.37f, saved.getFloat("speedmph"), 0.01f)
        assertEquals(Color.GREEN, saved.getInt("textColor"))

        // After recreation the text colour comes back and the background is the default black.
        controller.recreate()
        assertEquals(Color.GREEN, controller.get().view(ViewIds.speed).currentTextColor)
        assertEquals(Color.BLACK, controller.get().background())
    }

    @Test
    fun menuActionsReachAnalytics() {
        // Only the four taps log under the analytics tag, in order, so start-up itself logs
        // nothing there.
        val activity = start().get()
        activity.tap(R.id.HUD)
        activity.tap(R.id.menumetric)
        activity.tap(R.id.backColor)
        activity.tap(R.id.textColor)
        assertEquals(listOf("hud", "units", "back_color", "text_color"), events())
    }
}
