/*
 * Exercises BillingManager against the test BillingClient, whose static store offer and
 * BillingClient.addPurchase fill. Connection, queries and retries are queued on the paused main
 * looper, and idle advances it to run them. Each test builds its manager with manager(...), which
 * passes no signing key, and records listener callbacks in calls. state reads a product's
 * PurchaseState from the private skuStates map by reflection. The tests cover price loading and
 * the purchase flow, waiting for readiness, the reconnection delay, refresh intervals, how
 * purchases are sorted, and the order id check.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BillingManager's public calls on the store's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Listener callbacks in arrival order, as "purchased sku" or "consumed sku"; empty means no
     * callback came.
     */
    final List<String> calls = new ArrayList<>();
    final BillingManager.PurchaseListener listener = new BillingManager.PurchaseListener() {
        @Override
        public void onPurchased(String sku, boolean fromPurchaseFlow) {
            calls.add("purchased " + sku);
        }

        @Override
        public void onConsumed(String sku) {
            calls.add("consumed " + sku);
        }
    };

    @After
    public void tearDown() {
        // The store is static, so without this one test's products and purchases would reach the
        // next test.
        BillingClient.clearStore();
    }

    BillingManager manager(String... skus) {
        // With a null key no signature can be verified, which the signed-purchase checks below
        // rely on.
        return new BillingManager(RuntimeEnvironment.getApplication(), null, skus, null, null, listener);
    }

    static void offer(String sku, String price) {
        BillingClient.addProduct(new ProductDetails(sku, BillingClient.ProductType.INAPP, price));
    }

    static void idle(long ms) {
        // Runs main looper tasks due within ms; idle(0) runs only what is already due, such as the
        // first connection and queries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    /**
     * Reads the state field of the product's entry in skuStates; null when that entry holds no
     * state yet.
     */
    static BillingManager.PurchaseState state(BillingManager manager, String sku) throws ReflectiveOperationException {
        Field states = BillingManager.class.getDeclaredField("skuStates");
        states.setAccessible(true);
        Object info = ((Map<?, ?>) states.get(manager)).get(sku);
        Field state = info.getClass().getDeclaredField("state");
        state.setAccessible(true);
        return (BillingManager.PurchaseState) state.get(info);
    }

    @Test
    public void connectsLoadsPricesAndLaunchesAFlowThatEndsUnpaid() {
        offer("pro", "2,49 €");
        BillingManager manager = manager("pro", "gone");
        // Nothing has connected before the looper runs, so there is no price and no flow can
        // launch.
        assertNull(manager.getPrice("pro"));
        assertFalse(manager.launchPurchaseFlow(null, "pro"));
        idle(0);
        assertEquals("2,49 €", manager.getPrice("pro"));
        // "gone" was requested but never offered and "unknown" was never requested: both give
        // null.
        assertNull(manager.getPrice("gone"));
        assertNull(manager.getPrice("unknown"));
        assertFalse(manager.launchPurchaseFlow(null, "gone"));

        assertTrue(manager.launchPurchaseFlow(null, "pro"));
        // Set as the flow launches and cleared when the store answers. The store answers with no
        // purchase, so no listener call follows.
        assertTrue(manager.purchaseInProgress);
        idle(0);
        assertFalse(manager.purchaseInProgress);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void runWhenReadyWaitsForTheFirstAnswerAndErrorsReleaseItToo() {
        idle(0);
        offer("pro", "2,49 €");
        BillingManager manager = manager("pro");
        List<String> ran = new ArrayList<>();
        manager.runWhenReady(() -> ran.add("price " + manager.getPrice("pro")));
        manager.onProductDetailsResponse(result(BillingClient.BillingResponseCode.ERROR), null);
        // Right after the error answer the waiter still hasn't run; it runs only once the looper
        // does.
        assertTrue(ran.isEmpty());
        // the error is answered before the details: it releases the waiter, with no details yet
        idle(0);
        assertEquals(List.of("price null"), ran);
        assertEquals("2,49 €", manager.getPrice("pro"));
        // Once the manager is ready, runWhenReady runs the task at once, inside the call.
        manager.runWhenReady(() -> ran.add("at once"));
        assertEquals(List.of("price null", "at once"), ran);

        // an error answer empties the details; the next refresh asks again
        manager.onProductDetailsResponse(result(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE), null);
        idle(0);
        assertNull(manager.getPrice("pro"));
        // After an error has emptied the details, a refresh queries them again without waiting out
        // an interval.
        manager.refreshIfNeeded();
        idle(0);
        assertEquals("2,49 €", manager.getPrice("pro"));
    }

    @Test
    public void reconnectsWithABackoffThatDoubles() {
        offer("pro", "1");
        BillingManager manager = manager("pro");
        idle(0);
        BillingClient.clearStore();
        offer("pro", "2");
        // The first retry comes after 2000 ms: at 1999 ms the old price "1" remains, and at 2000
        // ms the reconnection loads "2".
        manager.onBillingServiceDisconnected();
        idle(1999);
        assertEquals("1", manager.getPrice("pro"));
        idle(1);
        assertEquals("2", manager.getPrice("pro"));

        manager.onBillingSetupFinished(result(BillingClient.BillingResponseCode.ERROR));
        manager.onBillingSetupFinished(result(BillingClient.BillingResponseCode.ERROR));
        // After two failed setups the next connection comes 4000 ms later: the price is still "2"
        // at 3999 ms and turns "3" at 4000 ms.
        idle(2000);
        BillingClient.clearStore();
        offer("pro", "3");
        idle(1999);
        assertEquals("2", manager.getPrice("pro"));
        idle(1);
        assertEquals("3", manager.getPrice("pro"));
    }

    @Test
    public void refreshIfNeededAsksAgainAfterItsIntervals() throws Exception {
        offer("pro", "1");
        BillingManager manager = manager("pro");
        idle(0);
        BillingClient.clearStore();
        offer("pro", "2");
        // Added after the first refresh. A refresh right away falls inside the interval, so the
        // state stays unpurchased.
        BillingClient.addPurchase(new Purchase("pro", Purchase.PurchaseState.PENDING, "", "t", ""));
        manager.refreshIfNeeded();
        idle(0);
        assertEquals(BillingManager.PurchaseState.SKU_STATE_UNPURCHASED, state(manager, "pro"));

        // Just over five minutes later purchases are queried again and show pending. The price
        // stays "1" because product details wait for a longer interval.
        idle(5 * 60 * 1000 + 1);
        manager.refreshIfNeeded();
        idle(0);
        assertEquals(BillingManager.PurchaseState.SKU_STATE_PENDING, state(manager, "pro"));
        assertEquals("1", manager.getPrice("pro"));

        // Four hours more, and the next refresh reloads the details, giving "2".
        idle(4 * 60 * 60 * 1000);
        manager.refreshIfNeeded();
        idle(0);
        assertEquals("2", manager.getPrice("pro"));
    }

    @Test
    public void purchasesAreSortedByProductStateAndSignature() throws Exception {
        // Its order id is 34 characters, but the manager has no key, so the signature check fails.
        Purchase signed = new Purchase("extra", Purchase.PurchaseState.PURCHASED, "1234567890123456789012345678901234", "t2", "c2lnbmF0dXJl");
        // "other" is not one of the manager's products, so it changes no state and calls no
        // listener.
        BillingClient.addPurchase(new Purchase("other", Purchase.PurchaseState.PURCHASED, "", "t0", ""));
        BillingClient.addPurchase(new Purchase("pro", Purchase.PurchaseState.PENDING, "", "t1", ""));
        BillingClient.addPurchase(signed);
        BillingManager manager = manager("pro", "extra", "old");
        // Set to purchased before the first refresh, which doesn't report "old".
        manager.setSkuState("old", BillingManager.PurchaseState.SKU_STATE_PURCHASED);
        idle(0);
        // a pending purchase counts without a signature check
        assertEquals(BillingManager.PurchaseState.SKU_STATE_PENDING, state(manager, "pro"));
        // a purchase whose signature fails changes nothing, and is not acknowledged
        assertNull(state(manager, "extra"));
        assertFalse(signed.isAcknowledged());
        // a product missing from the refresh is reset
        assertEquals(BillingManager.PurchaseState.SKU_STATE_UNPURCHASED, state(manager, "old"));
        assertTrue(calls.isEmpty());

        // an error answer to the purchase query changes nothing
        BillingClient.clearStore();
        // Called directly with DEVELOPER_ERROR after the store was emptied; the states from the
        // earlier refresh remain.
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.DEVELOPER_ERROR), null);
        idle(0);
        assertEquals(BillingManager.PurchaseState.SKU_STATE_PENDING, state(manager, "pro"));
    }

    @Test
    public void orderIdsAreInvalidUnlessLongDigitsWithAtMostOneDot() {
        // Invalid: null, empty, an id with a "GPA." prefix, 32 digits, a non-digit, or two dots.
        // Valid: 33 digits, or 33 characters of digits holding a single dot.
        assertTrue(BillingManager.isInvalidOrderId(null));
        assertTrue(BillingManager.isInvalidOrderId(""));
        assertTrue(BillingManager.isInvalidOrderId("GPA.1234-5678-9012-34567"));
        assertTrue(BillingManager.isInvalidOrderId("12345678901234567890123456789012"));
        assertTrue(BillingManager.isInvalidOrderId("123456789012345678901234567890123x"));
        assertTrue(BillingManager.isInvalidOrderId("1234567890.1234567890.1234567890123"));
        assertFalse(BillingManager.isInvalidOrderId("123456789012345678901234567890123"));
        assertFalse(BillingManager.isInvalidOrderId("1234567890123456.7890123456789012"));
    }
}
