// Stand-in for billing-ktx (not served here): the suspend form of acknowledgePurchase, handing on
// to the real client's callback form.
package com.android.billingclient.api

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    suspendCoroutine { cont -> acknowledgePurchase(params) { cont.resume(it) } }
