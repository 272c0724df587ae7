/*
 * Wraps a single Play Billing client for one-time products and subscriptions. init must run first,
 * because it fills the lateinit client and preference fields the other methods use. purchase and
 * subscribe look up the product's details off the main thread and then open the billing flow. The
 * outcome comes back through onPurchasesUpdated, which routes each purchase to grant or revoke.
 * Granting and revoking set a "purchase.<sku>" variable; for "remove_ads" they also switch ads and
 * store the choice in shared preferences.
 */
package com.alvetra.caponate.util

import android.app.Activity
import android.content.SharedPreferences
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.querySkuDetails
import com.caponate.functionscript.variables.VariableManager
import com.alvetra.caponate.ApplicationContextProvider
import com.alvetra.caponate.ad.AdManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object BillingManagerKT: PurchasesUpdatedListener {
    lateinit var billingClient: BillingClient
    /**
     * One editor is reused for every write. commit saves synchronously.
     */
    private lateinit var preferencesEditor: SharedPreferences.Editor
    private lateinit var sharedPreferences: SharedPreferences

    fun init(activity: Activity) {
        sharedPreferences = ApplicationContextProvider.getContext().getSharedPreferences("shared_preferences", Activity.MODE_PRIVATE)
        preferencesEditor = sharedPreferences.edit()

        // Registering this object as listener routes every flow result to onPurchasesUpdated.
        // Because pending purchases are enabled, a PENDING purchase can arrive and is handled as
        // not purchased.
        billingClient = BillingClient
                .newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build()

        // Both callbacks are empty. The setup result and disconnects are not reported to callers,
        // and the other methods use billingClient as it stands.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * The activity must be an AppCompatActivity, or the cast throws ClassCastException. The
     * coroutine is bound to that activity's lifecycle and is cancelled with it.
     */
    fun purchase(activity: Activity, skuID: String) {
        (activity as AppCompatActivity).lifecycleScope.launch {
            querySkuDetails(activity, skuID, BillingClient.SkuType.INAPP)
        }
    }

    fun subscribe(activity: Activity, skuID: String) {
        (activity as AppCompatActivity).lifecycleScope.launch {
            querySkuDetails(activity, skuID, BillingClient.SkuType.SUBS)
        }
    }

    /**
     * The suspend query runs on Dispatchers.IO. Execution then resumes on the caller's dispatcher
     * to launch the flow. A null details list, or no entry matching skuID, launches nothing.
     */
    suspend fun querySkuDetails(activity: Activity, skuID: String, skuType: String) {
        val skuList = ArrayList<String>().apply {
            add(skuID)
        }
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(skuType)
        val skuDetailsResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(params.build())
        }
        skuDetailsResult.skuDetailsList?.forEach {
            if (skuID == it.sku) {
                Log.d("XXXX", "Billing skuID: $skuID details: ${it.price}")
                launchBillingFlow(activity, it)
            }
        }
    }

    /**
     * The BillingResult returned here is not inspected. The purchase outcome arrives only through
     * onPurchasesUpdated.
     */
    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()

        billingClient.launchBillingFlow(activity, flowParams)
    }

    /**
     * Only an OK result with a non-null list is processed. Cancellation and every other response
     * code leave purchase state unchanged.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {

        }
    }

    /**
     * A PURCHASED purchase is granted first and then acknowledged if needed, with an empty
     * callback. Any other state, such as PENDING, revokes the item.
     */
    private fun handlePurchase(purchase: Purchase) {
        // Grant the item to the user, and then acknowledge the purchase
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            grantPurchaseToUser(purchase)

            if (!purchase.isAcknowledged) {
                val ackn = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                billingClient.acknowledgePurchase(ackn.build()) { }
            }
        } else {
            removePurchaseFromUser(purchase)
        }
    }

    /**
     * This reads the client's cached purchases for skuType and grants or revokes each one. Unlike
     * handlePurchase, it does not acknowledge.
     */
    fun checkAllPurchases(skuType: String) {
        val purchases = billingClient.queryPurchases(skuType)
        purchases.purchasesList?.forEach {
            println("PURCHASE:${it.purchaseState}")
            if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                grantPurchaseToUser(it)
            } else {
                removePurchaseFromUser(it)
            }
        }
    }

    fun grantPurchaseToUser(purchase: Purchase) {
        // For example, sku "coins_100" stores true under "purchase.coins_100".
        VariableManager.put("purchase.${purchase.sku}", true)

        if (purchase.sku == "remove_ads") {
            AdManager.getInstance().setHasAds(false)
            preferencesEditor.putBoolean("remove_ads", true)
            preferencesEditor.commit()
        }
    }

    fun removePurchaseFromUser(purchase: Purchase) {
        VariableManager.put("purchase.${purchase.sku}", false)

        if (purchase.sku == "remove_ads") {
            AdManager.getInstance().setHasAds(true)
            preferencesEditor.putBoolean("remove_ads", false)
            preferencesEditor.commit()
        }
    }

    /**
     * This returns true when any cached purchase has a matching sku, whatever its purchaseState.
     */
    fun checkIfSkuIsPurchased(skuID: String, skuType: String): Boolean {
        val purchases = billingClient.queryPurchases(skuType)

        purchases.purchasesList?.forEach {
            if (it.sku == skuID) {
                return true
            }
        }

        return false
    }

    fun clean() {

    }
}
