// Stand-in for Play Billing 3.x, which no registry here serves: only what BillingManagerKT calls.
// One store for the process; a flow is cancelled (unpaid) unless a test sets BillingStore.paid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

object BillingStore {
    var paid = false
    val purchases = mutableListOf<Pair<String, Purchase>>()
}

class BillingClient(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    object SkuType { const val INAPP = "inapp"; const val SUBS = "subs" }
    object BillingResponseCode { const val OK = 0; const val USER_CANCELED = 1 }

    class Builder {
        private lateinit var listener: PurchasesUpdatedListener
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    /**
     * Reports success at once on the calling thread, unlike Play Billing, which binds to the Play
     * service asynchronously and can fail or disconnect.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * Shows no purchase screen and calls the listener before returning, unlike Play Billing, which
     * returns a BillingResult and reports later.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) {
        if (!BillingStore.paid) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        } else {
            val purchase = Purchase(params.skuDetails.sku, Purchase.PurchaseState.PURCHASED, UUID.randomUUID().toString())
            BillingStore.purchases.add(params.skuDetails.type to purchase)
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
        }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        BillingStore.purchases.forEach { (_, p) -> if (p.purchaseToken == params.purchaseToken) p.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingStore.purchases.filter { it.first == skuType }.map { it.second })

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}

/**
 * Returns details for every requested sku, even unknown ones, whereas Play Billing returns only
 * products the store defines.
 */
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams) = SkuDetailsResult(params.skusList.map { SkuDetails(it, params.type) })

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class BillingResult(val responseCode: Int)

class Purchase(val sku: String, val purchaseState: Int, val purchaseToken: String) {
    var isAcknowledged = false

    object PurchaseState { const val PURCHASED = 1; const val PENDING = 2 }
    class PurchasesResult(val purchasesList: List<Purchase>?)
}

class SkuDetails(val sku: String, val type: String) {
    val price = ""
}

class SkuDetailsResult(val skuDetailsList: List<SkuDetails>?)

class SkuDetailsParams(val skusList: List<String>, val type: String) {
    class Builder {
        private lateinit var skusList: List<String>
        private lateinit var type: String
        fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skusList, type)
    }

    companion object { fun newBuilder() = Builder() }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private lateinit var skuDetails: SkuDetails
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object { fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private lateinit var purchaseToken: String
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object { fun newBuilder() = Builder() }
}
