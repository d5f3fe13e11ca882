/*
 * Runs a full-screen digital speedometer that turns GPS fixes into a rounded speed and a compass
 * heading, and offers a one-time purchase to remove banner ads. The layout, the location manager,
 * the listener and the billing client are built in onCreate, before any later callback uses them.
 * onResume starts location updates, or asks for fine-location permission, and onPause stops them
 * again. Display settings (colours, HUD mirroring, units and per-orientation text size) are kept
 * in one SharedPreferences file and read again on each resume and each fix. On resume, billing
 * connects and queries purchase history to choose between showing and hiding ads.
 */
package com.dalmeto.digitalspeedometer

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.acknowledgePurchase
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics

import java.text.DecimalFormat
import java.text.ParseException

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Single screen of the app; it also receives colour choices from ColorPickerDialog through
 * onColorSelected.
 */
class DigitalSpeedometer : Activity(), ColorPickerDialog.OnColorSelectedListener {

    /**
     * Speed in km/h from the newest fix; speedMph is derived from it and only updated while
     * imperial units are shown.
     */
    private var speedKph = 0F
    private var speedMph = 0f
    /**
     * Heading in degrees; it keeps its last value while the device is almost stopped, so the
     * compass text does not jump around at rest.
     */
    private var bearing = 0F
    private var analytics: FirebaseAnalytics? = null
    /**
     * Set once the user refuses the permission prompt; onResume checks it and stops asking again
     * while this instance lives.
     */
    private var permissionDenied = false
    private val logTag = "Main"
    private lateinit var locationListener: LocationListener
    /**
     * First fix received; it is set once and not replaced afterwards.
     */
    private var lastLocation: Location? = null
    /**
     * Newest fix, replaced on every location update.
     */
    private var currentLocation: Location? = null
    private lateinit var layout: ConstraintLayout
    private var locationManager: LocationManager? = null
    /**
     * Name of the one SharedPreferences file that every setting in this class is read from and
     * written to.
     */
    val prefsName = "MyPrefsFile"
    /**
     * White on black until onResume loads the saved colours.
     */
    private var textColor: Int = Color.WHITE
    private var backColor: Int = Color.BLACK
    /**
     * Kept from onCreateOptionsMenu so hideAds can hide the purchase item; it stays null until the
     * menu is created, hence the safe calls.
     */
    private var menu: Menu? = null
    /**
     * Dismissed when a fix arrives or the GPS provider comes back on.
     */
    private var locationDialog: AlertDialog? = null
    /**
     * Built in onCreate with the purchase listener; other classes can read it but only this class
     * assigns it.
     */
    var billingClient: BillingClient? = null
        private set
    /**
     * Last value picked on the text-size seek bar; the dialog's button writes it to the key for
     * the current orientation.
     */
    private var fontSize = 80

    /**
     * Routes the chosen colour by picker type, so the same callback serves both colour menu items.
     */
    override fun onColorSelected(color: Int, pickerType: ColorPickerDialog.PickerType) {
        when (pickerType) {
            ColorPickerDialog.PickerType.Background -> applyBackColor(color)
            ColorPickerDialog.PickerType.Text -> applyTextColor(color)
        }
    }

    /**
     * Saves the colour first, then paints the layout and the action bar; layout is lateinit, so
     * this may only run after onCreate has assigned it.
     */
    private fun applyBackColor(color: Int) {
        backColor = color
        val editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit()
        editor.putInt("backColor", backColor)
        editor.apply()
        layout.setBackgroundColor(backColor)
        actionBar?.setBackgroundDrawable(ColorDrawable(backColor))        
    }

    /**
     * Alpha is forced to 255 so the digits are never see-through, e.g. a picked 0x80FF0000 becomes
     * 0xFFFF0000 before it is saved and applied.
     */
    private fun applyTextColor(color: Int) {
        Log.d("color",color.toString())
        textColor = Color.argb(
            255, Color.red(color), Color.green(color),
            Color.blue(color)
        )
        val editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit()
        editor.putInt("textColor", textColor)
        editor.apply()

        val textView = findViewById<TextView>(ViewIds.speed)
        textView.setTextColor(textColor)
        val directionView = findViewById<TextView>(ViewIds.direction)
        directionView.setTextColor(textColor)

    }

    /**
     * Only fine location is checked, because updates come from the GPS provider.
     */
    private fun hasLocationPermission() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Request code 1985 is the value onRequestPermissionsResult matches before it acts on the
     * result.
     */
    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            ),
            1985
        )
    }

    /**
     * The order matters: the listener, the location manager, the layout and the billing client
     * must exist before onResume, which runs next, uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(this)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The action bar starts hidden; tapping the speed text brings it back, which is the way to
        // reach the menu.
        actionBar?.hide()
        setContentView(R.layout.main)

        // Created here so that the later requestLocationUpdates and removeUpdates calls all use
        // this same instance.
        locationListener = SpeedLocationListener()
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager

        val speed = findViewById<TextView>(ViewIds.speed)

        speed.setOnClickListener {
            actionBar?.let {
                if (it.isShowing) {
                    it.hide()
                } else {
                    it.show()
                }
            }
        }

        // Keeps the display awake while the activity is visible.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        
        val textView : TextView = findViewById<TextView>(ViewIds.direction)
        textView.text = "-"
        layout = findViewById(R.id.ConstraintLayout)
        // At this point backColor still holds the black default; onResume paints the saved colour
        // over it.
        layout.setBackgroundColor(backColor)
        actionBar?.setBackgroundDrawable(ColorDrawable(backColor))
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        // The size key and the default depend on orientation: portrait reads speedSizePortrait
        // with a default of 500, landscape reads speedSizeLandscape with a default of 200; the
        // value is passed to textSize, so it is in sp.
        speed.textSize = prefs.getInt(
            if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) "speedSizePortrait" else "speedSizeLandscape",
            if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) 500 else 200
        ).toFloat()
        Log.d("Tag", "" + fontSize)
        // Loads the digital-style font from assets for the speed digits; it throws if the asset
        // file is absent.
        val font = Typeface.createFromAsset(assets, "digital.ttf")
        speed.typeface = font
        // Dash placeholder until the first fix arrives.
        speed.text = "-"

        // Called by the billing client after a purchase flow. It logs the response code, and the
        // purchase count when a list is present. It only acts on an OK code with a non-null list,
        // starting one IO coroutine for each purchase.
        val purchasesUpdatedListener = object : PurchasesUpdatedListener {
            override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
                val billingPurchaseUpdate = Bundle()
                billingPurchaseUpdate.putInt(
                    "billing_purchaseUpdated", billingResult.responseCode
                )
                purchases?.size?.let { size ->
                    billingPurchaseUpdate.putInt(
                        "purchasesSize", size
                    )
                }

                analytics?.logEvent("billing_purchaseUpdated", billingPurchaseUpdate)

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (purchase in purchases) {
                        CoroutineScope(Dispatchers.IO).launch {
                            handlePurchase(purchase)
                        }
                    }
                }
            }
        }

        // Pending purchases must be enabled for the builder to succeed; handlePurchase later
        // ignores purchases that are not yet in the PURCHASED state.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
    }

    /**
     * Keeps the menu for hideAds, and asks for permission here too when
     * CompassDirections.instance.isLocationUpdatesRequested returns true and fine location is
     * still missing.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.menu, menu)
        this.menu = menu

        if (CompassDirections.instance.isLocationUpdatesRequested(this) && !hasLocationPermission()) {
            requestLocationPermission()
        } 
        return true
    }

    /**
     * editor is assigned only in the HUD and metric branches, which fall through to the shared
     * apply below; every other branch returns early, so the late assignment compiles.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val editor: SharedPreferences.Editor
        when (item.itemId) {
            R.id.HUD -> {
                analytics?.logEvent("hud", null)
                val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
                editor = prefs.edit()
                // Toggles the HUD flag and mirrors both text views vertically with a 180°
                // rotationX, or restores them with 0°; each fix then applies the flag again.
                if (prefs.getBoolean("HUD", false)) {
                    editor.putBoolean("HUD", false)
                    findViewById<TextView>(ViewIds.speed).rotationX = 0F
                    findViewById<TextView>(ViewIds.direction).rotationX = 0F
                } else {
                    editor.putBoolean("HUD", true)
                    findViewById<TextView>(ViewIds.speed).rotationX = 180F
                    findViewById<TextView>(ViewIds.direction).rotationX = 180F
                }
            }
            R.id.menumetric -> {
                analytics?.logEvent("units", null)
                val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
                editor = prefs.edit()
                // Only the flag flips here; the menu title changes in onPreparePanel, and the
                // number shown changes on the next fix.
                if (prefs.getBoolean("metric", false)) {
                    editor.putBoolean("metric", false)
                } else {
                    editor.putBoolean("metric", true)
                }
            }
            R.id.backColor -> {
                // open color picker dialog for background color
                analytics?.logEvent("back_color", null)
                // The picker starts at the current background colour, and its result comes back
                // through onColorSelected.
                ColorPickerDialog(
                    this,
                    backColor,
                    ColorPickerDialog.PickerType.Background, this
                ).show()

                return true
            }

            // Same as the background picker, but seeded with and applied to the text colour.
            R.id.textColor -> {
                // open color picker dialog for text color
                analytics?.logEvent("text_color", null)
                ColorPickerDialog(
                    this,
                    textColor,
                    ColorPickerDialog.PickerType.Text, this
                ).show()

                return true
            }

            R.id.leavefeedback -> {
                // Opens the app's store page through a market: URI.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data =
                        Uri.parse("market://details?id=com.dalmeto.digitalspeedometer")
                }
                startActivity(intent)
                return true
            }
            R.id.fontSize -> {
                // Custom dialog with a seek bar for live preview and a button that saves the
                // choice.
                val dialog = Dialog(this)
                val inflater =
                    LayoutInflater.from(applicationContext).inflate(R.layout.fontdialog, null)
                dialog.setContentView(inflater)
                val dialogButton: Button = dialog.findViewById(R.id.your_dialog_button)
                val seekbar: SeekBar = dialog.findViewById(R.id.your_dialog_seekbar)
                val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
                // Starts at the saved size for the current orientation, with the same defaults as
                // onCreate: 200 in landscape, 500 in portrait.
                seekbar.progress = prefs.getInt(
                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "speedSizeLandscape" else "speedSizePortrait",
                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 200 else 500
                )

                seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        arg0: SeekBar,
                        value: Int,
                        arg2: Boolean
                    ) {
                        // Applies each value at once and writes "99" into the speed view so the
                        // preview has digits to show; the next fix replaces that text.
                        fontSize = value
                        findViewById<TextView>(ViewIds.speed).textSize =
                            value.toFloat()
                        findViewById<TextView>(ViewIds.speed).text = "99"
                    }

                    override fun onStartTrackingTouch(arg0: SeekBar) {
                    }

                    override fun onStopTrackingTouch(arg0: SeekBar) {
                    }
                })
                // The dialog is placed at the bottom right, so the speed digits it resizes stay
                // mostly visible.
                val window: Window = dialog.window!!
                window.setGravity(Gravity.BOTTOM or Gravity.RIGHT)
                dialog.setTitle(getString(R.string.changeTextSize))
                dialog.show()
                // The size is stored under the key for the current orientation only; e.g. saving
                // 300 in landscape leaves the portrait size unchanged.
                dialogButton.setOnClickListener {
                    val editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit()
                    val fontSizeEvent= Bundle()
                    fontSizeEvent.putInt("fontSize",fontSize)
                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        editor.putInt("speedSizeLandscape", fontSize)
                        fontSizeEvent.putString("fontType","landscape")
                    } else {
                        editor.putInt("speedSizePortrait", fontSize)
                        fontSizeEvent.putString("fontType","portrait")
                    }

                    editor.apply()
                    analytics?.logEvent("change_font_size",fontSizeEvent)
                    dialog.dismiss()
                }
                return true
            }
            // Connects to billing on demand; once setup reports OK, querySkuDetails runs on IO and
            // goes on to launch the purchase flow.
            R.id.gopro -> {
                analytics?.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT,null)
                billingClient?.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        val responseCode = Bundle().apply {
                            putInt("billing_responseCode", billingResult.responseCode)
                        }
                        analytics?.logEvent("start_connection", responseCode)

                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                            CoroutineScope(Dispatchers.IO).launch {
                                querySkuDetails()
                            }
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                    }
                })
                return true
            }
            else -> return true
        }

        // Commits the HUD or metric change made in the branches above.
        editor.apply()

        return true
    }

    /**
     * Colours are saved again, and GPS updates are stopped; onResume starts them again.
     * locationManager is set in onCreate, so it is non-null here.
     */
    override fun onPause() {
        super.onPause()
        val e = getSharedPreferences(prefsName, MODE_PRIVATE).edit()
        e.putInt("textColor", textColor)
        e.putInt("backColor", backColor)
        e.apply()
        locationManager!!.removeUpdates(locationListener)

    }

    /**
     * The title offers the other unit: with metric on, it reads as a switch to MPH.
     */
    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        val item = menu.findItem(R.id.menumetric)
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        item.title = if (prefs.getBoolean("metric", false)) {
            getString(R.string.changeToMPH)
        } else {
            getString(R.string.changeToKPH)
        }
        return true
    }

    /**
     * The lint warning is suppressed because updates are requested only on the branch where the
     * grant was just confirmed.
     */
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.i(logTag, "onRequestPermissionResult")
        if (requestCode == 1985) {
            // An empty result array means the prompt was dismissed without an answer;
            // permissionDenied stays false, so the next resume asks again.
            if (grantResults.isEmpty()) {
                Log.i(logTag, "User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Updates start here because onResume skipped them without permission; 100 ms
                // minimum interval and 0 m minimum distance mean every GPS fix is delivered.
                locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0F, locationListener)
                // The one-time warning only appears after permission is granted.
                installFirstTime()

            } else {
                // On refusal the speed view shows the permission message, and the flag stops
                // onResume from prompting again.
                val gpsPerm = findViewById<TextView>(ViewIds.speed)
                gpsPerm.text = getString(R.string.need_permission)
                permissionDenied = true
            }

        }
    }

    /**
     * The warning shows until its OK button is pressed, because only that button saves
     * seenWarning; closing it another way lets it appear again after a later grant.
     */
    private fun installFirstTime() {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        if (!prefs.getBoolean(
                "seenWarning",
                false
            )
        ) {
            val dialog = AlertDialog.Builder(this).create()
            dialog.setTitle("")
            dialog.setMessage(getString(R.string.warning))
            dialog.setButton(getString(R.string.ok), DialogInterface.OnClickListener { _, _ ->
                run {
                    val editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit()
                    editor.putBoolean("seenWarning", true)
                    editor.apply()
                }
            })
            dialog.show()
        }
    }

    /**
     * getInt and getFloat return 0 for missing keys. This runs before onResume, which then loads
     * the colours from preferences again, so the saved preference values are the ones shown.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        textColor = savedInstanceState.getInt("textColor")
        backColor = savedInstanceState.getInt("backColor")
        speedKph = savedInstanceState.getFloat("speedkph")
        speedMph = savedInstanceState.getFloat("speedmph")
        applyBackColor(backColor)
        applyTextColor(textColor)
        layout.postInvalidate()

    }

    /**
     * Location updates are removed in onPause, so they must be requested again on every resume. If
     * permission is not granted yet, the request dialog is shown instead, unless the user has
     * already denied it.
     */
    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0F, locationListener)
        } else if (!permissionDenied) {
            requestLocationPermission()
        }
        // Colours are read from preferences on every resume, so they win over any restored
        // instance state.
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        textColor = prefs.getInt("textColor", Color.WHITE)
        backColor = prefs.getInt("backColor", Color.BLACK)
        applyTextColor(textColor)
        applyBackColor(backColor)
        val directionView = findViewById<TextView>(ViewIds.direction)
        if (directionView != null) directionView.text = "-"
        // Connects to billing on each resume and queries INAPP purchase history. Any record hides
        // the ads; an empty or null history, or a failed setup, shows them. UI work goes back to
        // the main thread through Dispatchers.Main.
        CoroutineScope(Dispatchers.IO).launch {
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                        CoroutineScope(Dispatchers.IO).launch {
                            // The BillingClient is ready. You can query purchases here.

                            val purchasesList =
                                queryPurchaseHistory()

                            if (purchasesList.isNullOrEmpty()) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    showAds()
                                }
                            } else {
                                CoroutineScope(Dispatchers.Main).launch {
                                    hideAds()
                                }
                            }
                        }
                    } else {
                        CoroutineScope(Dispatchers.Main).launch {
                            showAds()
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            }
            )
        }
    }

    /**
     * Sets up ads through AdHelper, loads a banner into the ad view and makes it visible; the safe
     * calls skip each step when a piece is missing.
     */
    private fun showAds() {
        AdHelper.getInstance()?.initializeAds(this@DigitalSpeedometer)

        val adView = findViewById<AdView>(ViewIds.adView)
        AdHelper.getInstance()?.loadBannerAd(adView)
        adView?.visibility = View.VISIBLE
    }

    /**
     * Also hides the purchase menu item, which is only possible once onCreateOptionsMenu has
     * stored the menu.
     */
    private fun hideAds() {
        findViewById<AdView>(ViewIds.adView)?.visibility = View.GONE
        menu?.findItem(R.id.gopro)?.isVisible = false
    }

    /**
     * Saves colours and both speeds; onRestoreInstanceState reads the same keys.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putInt("textColor", textColor)
        bundle.putInt("backColor", backColor)
        bundle.putFloat("speedkph", speedKph)
        bundle.putFloat("speedmph", speedMph)
    }


    /**
     * Only purchased, not yet acknowledged items are acknowledged, so pending ones wait for a
     * later update; the result, or null when billingClient is null, is logged through toString.
     */
    suspend fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)

                val ackPurchaseResult = withContext(Dispatchers.IO) {
                    billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build())
                }
                val ackEvent = Bundle().apply {
                    putString("billing_acknowledgeResult", ackPurchaseResult.toString())
                }
                analytics?.logEvent("billing_handlePurchase", ackEvent)

            }
        }
    }

    /**
     * Turns the callback-based history query into a suspend call; it resumes once, when
     * PurchaseHistoryCallback receives the response.
     */
    suspend fun queryPurchaseHistory(): List<PurchaseHistoryRecord>? =
        suspendCoroutine { cont ->
            billingClient?.queryPurchaseHistoryAsync(
                BillingClient.SkuType.INAPP,
                PurchaseHistoryCallback(cont)
            )
        }

    /**
     * On OK it resumes with a copy of the records, which may be null; on any other code it resumes
     * with an empty list. onResume treats both empty and null as no purchase.
     */
    private class PurchaseHistoryCallback(private val cont: Continuation<List<PurchaseHistoryRecord>?>) :
        PurchaseHistoryResponseListener {
        override fun onPurchaseHistoryResponse(
            billingResult: BillingResult,
            purchaseHistoryRecords: MutableList<PurchaseHistoryRecord>?
        ) {
            cont.resume(if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) purchaseHistoryRecords?.toList() else listOf())
        }
    }

    /**
     * Queries the single INAPP product "remove_ads_299", then launches the purchase flow for it
     * from the response callback.
     */
    suspend fun querySkuDetails() {
        val skuList = ArrayList<String>()
        skuList.add("remove_ads_299")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        withContext(Dispatchers.IO) {
            billingClient?.querySkuDetailsAsync(
                params.build(),
                object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(
                        billingResult: BillingResult,
                        skuDetailsList: List<SkuDetails>?
                    ) {
                        val skuDetailEvent = Bundle().apply {
                            putInt(
                                "billing_responseCode",
                                billingResult.responseCode
                            )
                        }
                        analytics?.logEvent("billing_querySkuDetailsAsync", skuDetailEvent)

                        // Only one product was requested, so the first entry is used; an empty
                        // list ends the callback without starting a flow.
                        if (skuDetailsList != null) {
                            val skuDetails = skuDetailsList.firstOrNull() ?: return
                            val flowParams =
                                BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build()


                            // Launch the billing flow

                            val responseCode =
                                billingClient?.launchBillingFlow(this@DigitalSpeedometer, flowParams)?.responseCode

                            // The launch response code is logged when present; without a code the
                            // callback returns, because there is nothing left to act on.
                            val billingFlowEvent = Bundle().apply {

                                responseCode?.let {
                                    putInt(
                                        "billing_responseCode", it
                                    )

                                }
                            }
                            analytics?.logEvent("billing_launchBillingFlow", billingFlowEvent)

                            // Handle the result.

                            responseCode?:return

                            // Every branch is empty; the actual purchase outcome arrives later
                            // through the PurchasesUpdatedListener built in onCreate.
                            when (responseCode) {
                                BillingClient.BillingResponseCode.OK -> {

                                }
                                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                                }
                                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {

                                }
                                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {

                                }
                                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {

                                }
                                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                                }

                                BillingClient.BillingResponseCode.ERROR -> {

                                }
                                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {

                                }
                                else -> {

                                }
                            }
                        }
                    }

                })
        }
    }


    /**
     * Inner class, so it reads and writes the activity's speed, bearing and location fields and
     * looks up its views.
     */
    private inner class SpeedLocationListener : LocationListener {

        override fun onLocationChanged(location: Location) {

            try {
                // The whole body is inside a try whose catch does nothing, so an exception while
                // handling a fix skips the rest of that update.
                locationDialog?.dismiss()
                // Location speed is in metres per second
                speedKph = location.speed * 3.6F

                // Below 1 km/h, GPS bearing is kept out; e.g. at 0.5 km/h the previous heading
                // stays on screen.
                if (speedKph >= 1) {
                    bearing = location.bearing
                }

                findViewById<TextView>(ViewIds.direction)
                    ?.text = CompassDirections.instance.toCompassPoint(bearing)

                if (lastLocation == null) {
                    lastLocation = location
                }
                currentLocation = location
                // "###" with integer-only parsing rounds to a whole number using DecimalFormat's
                // default HALF_EVEN rule, e.g. 36.6 becomes "37" and 12.5 becomes "12", and then
                // parses back to a float.
                val decimalformat = DecimalFormat("###")
                decimalformat.isParseIntegerOnly = true
                val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
                // The HUD flag is applied again on every fix, so the mirroring follows the saved
                // setting after a restart or a menu change.
                if (prefs.getBoolean("HUD", false)) {
                    findViewById<TextView>(ViewIds.speed).rotationX = 180F
                    findViewById<TextView>(ViewIds.direction).rotationX = 180F
                } else {
                    findViewById<TextView>(ViewIds.speed).rotationX = 0F
                    findViewById<TextView>(ViewIds.direction).rotationX = 0F
                }
                val speed = try {
                    if (prefs.getBoolean(
                            "metric",
                            false
                        )
                    ) {
                        decimalformat.parse(
                            decimalformat.format(speedKph)
                        ).toFloat()
                    } else {
                        // km/h to mph with factor 0.6215, e.g. 100 km/h gives 62.15 mph, shown as
                        // 62.
                        speedMph = speedKph * 0.6215F
                        decimalformat.parse(
                            decimalformat.format(speedMph)
                        ).toFloat()
                    }
                } catch (e: ParseException) {
                    // A parse failure shows 0 rather than leaving the previous speed on screen.
                    e.printStackTrace()
                    0f
                }
                // The rounded float is cut to an Int so no ".0" appears, e.g. 37.0 is shown as
                // "37".
                findViewById<TextView>(ViewIds.speed).text = speed.toInt().toString()

            } catch (e: Exception) {
            }
        }

        /**
         * Status changes are ignored; only fixes and provider on/off events matter here.
         */
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

        /**
         * GPS is back on, so any location prompt is closed.
         */
        override fun onProviderEnabled(provider: String) {
            locationDialog?.dismiss()
        }

        /**
         * The direction view shows the GPS-off message; the next fix replaces it with a heading.
         */
        override fun onProviderDisabled(provider: String) {
            findViewById<TextView>(ViewIds.direction)
                .text = getString(R.string.gpsoff)
        }
    }


}
