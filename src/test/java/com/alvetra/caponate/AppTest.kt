/*
 * Robolectric tests that start MainActivity and drive BillingManagerKT against the billing stub.
 * They check grants in VariableManager, shared preferences and the stub's purchase list, and feed
 * ElementFilter hand-encoded filters. JUnit makes a new instance per test, so each test gets a
 * freshly set-up activity.
 */
package com.alvetra.caponate

import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import com.alvetra.caponate.kt.model.BinaryReader
import com.alvetra.caponate.kt.model.element.ElementFilter
import com.alvetra.caponate.kt.model.element.ElementFilter.OpType.*
import com.alvetra.caponate.util.BillingManagerKT
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.SkuType.INAPP
import com.android.billingclient.api.Purchase.PurchaseState.PENDING
import com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
import com.caponate.functionscript.variables.VariableManager
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlinx.coroutines.job
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * setup() carries the activity through onCreate, so BillingManagerKT init has run before any
     * test body.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val prefs = activity.getSharedPreferences("shared_preferences", Activity.MODE_PRIVATE)

    @Before
    fun emptyStore() {
        // The store and VariableManager last for the whole process, so this resets them per test;
        // the variable is set to null because VariableManager has no remove.
        BillingStore.paid = false
        BillingStore.purchases.clear()
        VariableManager.put("purchase.remove_ads", null)
    }

    /**
     * Runs queued main-looper work, then waits 10 ms, until lifecycleScope has no child jobs;
     * after 500 rounds, about five seconds, it gives up silently and the assertions decide.
     */
    private fun settle() {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.lifecycleScope.coroutineContext.job.children.none()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun start() {
        assertSame(activity.application, ApplicationContextProvider.getContext())
        assertTrue(BillingManagerKT.billingClient.isReady)
    }

    @Test
    fun buyRemoveAds() {
        BillingStore.paid = true
        BillingManagerKT.purchase(activity, "remove_ads")
        settle()
        assertEquals(true, VariableManager.get("purchase.remove_ads"))
        assertTrue(prefs.getBoolean("remove_ads", false))
        // single() also fails unless exactly one purchase was recorded, and acknowledgePurchase
        // must have flagged it.
        assertTrue(BillingStore.purchases.single().second.isAcknowledged)
    }

    @Test
    fun unpaidFlowGrantsNothing() {
        // paid is still false, so the stub answers USER_CANCELED with a null purchase list.
        BillingManagerKT.purchase(activity, "remove_ads")
        settle()
        assertNull(VariableManager.get("purchase.remove_ads"))
        assertTrue(BillingStore.purchases.isEmpty())
    }

    @Test
    fun subscribeAndOwned() {
        BillingStore.paid = true
        BillingManagerKT.subscribe(activity, "premium")
        settle()
        assertEquals(true, VariableManager.get("purchase.premium"))
        // The store keeps the sku type with each purchase, so premium counts as owned only under
        // SUBS.
        assertTrue(BillingManagerKT.checkIfSkuIsPurchased("premium", BillingClient.SkuType.SUBS))
        assertFalse(BillingManagerKT.checkIfSkuIsPurchased("premium", INAPP))
    }

    @Test
    fun restoreGrantsWhatStoreHolds() {
        // No settle follows, so the grant must be made before checkAllPurchases returns.
        BillingStore.purchases.add(INAPP to Purchase("remove_ads", PURCHASED, "t1"))
        BillingManagerKT.checkAllPurchases(INAPP)
        assertEquals(true, VariableManager.get("purchase.remove_ads"))
    }

    @Test
    fun pendingPurchaseIsTakenAway() {
        prefs.edit().putBoolean("remove_ads", true).commit()
        // Response code 0 is OK; a PENDING purchase must revoke the earlier remove_ads grant in
        // both places.
        BillingManagerKT.onPurchasesUpdated(BillingResult(0), mutableListOf(Purchase("remove_ads", PENDING, "t2")))
        assertEquals(false, VariableManager.get("purchase.remove_ads"))
        assertFalse(prefs.getBoolean("remove_ads", true))
    }

    /**
     * Encodes filters as ElementFilter reads them: one count byte, then per filter the operand as
     * a length-prefixed UTF string, the operator byte and the value string.
     */
    private fun passes(vararg filters: Triple<String, ElementFilter.OpType, String>): Boolean {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            writeByte(filters.size)
            filters.forEach { (operand, op, value) -> writeUTF(operand); writeByte(op.value); writeUTF(value) }
        }
        return ElementFilter(BinaryReader(bytes.toByteArray())).passFilter()
    }

    @Test
    fun elementFilterOperators() {
        VariableManager.put("purchase.remove_ads", true)
        // purchase.remove_ads resolves to true through VariableManager; expecting 9 LESS_THAN 10
        // to pass means a numeric comparison, since as strings 9 sorts after 10.
        mapOf(
            Triple("purchase.remove_ads", EQUALS, "true") to true,
            Triple("purchase.remove_ads", EQUALS, "false") to false,
            Triple("caponate", INCLUDES, "pon") to true,
            Triple("9", LESS_THAN, "10") to true,
            Triple("10", LESS_EQUAL_THAN, "10") to true,
            Triple("9", MORE_THAN, "10") to false,
            Triple("9", MORE_EQUAL_THAN, "10") to false,
            Triple("caponate", START_WITH, "pon") to false,
            Triple("abc", LESS_THAN, "3") to false,
        ).forEach { (filter, expected) -> assertEquals(filter.toString(), expected, passes(filter)) }
        // Only the second filter matches, yet a pass is expected, so filters combine as any-of.
        assertTrue(passes(Triple("a", EQUALS, "b"), Triple("a", EQUALS, "a")))
    }

    @Test
    fun elementFilterDistance() {
        val locationManager = activity.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).simulateLocation(Location("gps").apply { latitude = 52.0; longitude = 4.0 })
        // 0.001 degree of latitude is about 111 m from the simulated fix and 0.01 degree about 1.1
        // km, either side of 200.
        assertTrue(passes(Triple("52.001,4.0", DISTANCE, "200")))
        assertFalse(passes(Triple("52.01,4.0", DISTANCE, "200")))
    }
}
