/*
 * Drives GameActivity through Robolectric's ActivityController on a 360×640 dp screen. It checks
 * the banner's size and its path through the screen's life, when the consent form is requested and
 * shown, and the store check at startup. start builds and sets up the activity, and idle advances
 * the main looper 100 ms so posted work runs. banner asserts the holder has exactly one child and
 * returns it; paused reads that child's private paused field by reflection.
 */
package com.mimeno.zensweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import app.billing.BillingManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.time.Duration;

import m1.h_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The banner, the consent form and the store, on their stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AdsAndConsentTest {
    ActivityController<GameActivity> controller;
    GameActivity game;

    @Before
    public void setUp() {
        // Gives every data source empty media info, so MediaPlayer calls made by the game are
        // accepted under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        // The billing store is static, so it is emptied after each test.
        BillingClient.clearStore();
    }

    void start() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
    }

    /** Runs what the main thread has due within the next frames. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    LinearLayout holder() {
        return game.findViewById(R.id.bannerHolder);
    }

    h_2 banner() {
        assertEquals(1, holder().getChildCount());
        return (h_2) holder().getChildAt(0);
    }

    static boolean paused(h_2 banner) throws ReflectiveOperationException {
        Field f = h_2.class.getDeclaredField("paused");
        f.setAccessible(true);
        return f.getBoolean(banner);
    }

    @Test
    public void bannerFitsTheScreenFollowsTheScreensLifeAndReloadsOnAWidthChange() throws Exception {
        start();
        // portrait: the size for 360 dp, a seventh as high
        assertEquals(360, holder().getLayoutParams().width);
        // 360 / 7 = 51.4, kept as 51.
        assertEquals(51, holder().getLayoutParams().height);
        h_2 first = banner();

        // With this tag, the reload adds a 5-pixel bottom margin to the new banner and to the
        // holder's height: 51 + 5 = 56.
        holder().setTag("com.mimeno.insertBottomMargin");
        game.loadBannerAd();
        assertEquals(51 + 5, holder().getLayoutParams().height);
        assertEquals(5, ((LinearLayout.LayoutParams) banner().getLayoutParams()).bottomMargin);
        // loadBannerAd puts a new banner view in place of the old one.
        assertNotSame(first, banner());

        controller.pause();
        assertTrue(paused(banner()));
        controller.resume();
        assertFalse(paused(banner()));

        h_2 before = banner();
        View adContainer = game.findViewById(R.id.adContainer);
        adContainer.getLayoutParams().width = 300;
        adContainer.requestLayout();
        // Shrinking the ad container to 300 brings a new banner once the layout pass has run.
        idle();
        assertNotSame(before, banner());

        controller.pause().stop().destroy();
        // Destroying the screen removes the banner from its holder.
        assertEquals(0, holder().getChildCount());
    }

    @Test
    public void landscapeTakesTheFixedSize() {
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        start();
        // Landscape takes 468 × 60, whatever the 640 dp width.
        assertEquals(468, holder().getLayoutParams().width);
        assertEquals(60, holder().getLayoutParams().height);
    }

    @Test
    public void consentIsRequestedAtTheFrontShownOnTheNextStartAndOnlyUntilDismissed() {
        start();
        // The first start requested the consent information and it arrived.
        assertTrue(UApp.instance.consentInfoUpdated);
        assertFalse(UApp.instance.consentInformation.d());
        int shown = ShadowDialog.getShownDialogs().size();

        controller.pause().stop();
        // Stopping and starting again brings the app to the front once more; this time a form
        // dialog opens, and consentLoading stays true until it is dismissed.
        controller.start();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Consent form (stand-in)", shadowOf(form).getMessage());
        assertTrue(game.consentLoading);
        form.dismiss();
        idle();
        assertTrue(UApp.instance.consentInformation.d());
        assertFalse(game.consentLoading);

        controller.stop();
        controller.start();
        // After the form is dismissed, a further start opens no dialog: the count stays at shown +
        // 1.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void anErrorOfTheConsentServiceChangesNothing() {
        controller = Robolectric.buildActivity(GameActivity.class).create().start();
        // The screen finishes before the looper runs, so the consent answer is handled as an error
        // and nothing below is set.
        controller.get().finish();
        idle();
        assertFalse(UApp.instance.consentInfoUpdated);
        assertFalse(UApp.instance.consentInformation.a());
        assertFalse(UApp.instance.consentInformation.d());
    }

    @Test
    public void theStoreIsAskedForVipAndNoPurchasePassesTheSignatureCheck() {
        BillingClient.addProduct(new ProductDetails("vip", BillingClient.ProductType.INAPP, "4,99 €"));
        Purchase vip = new Purchase("vip", Purchase.PurchaseState.PURCHASED, "1234.5678", "token", "c2lnbmF0dXJl");
        BillingClient.addPurchase(vip);
        idle();
        boolean refreshed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BillingManager.logTag))
            refreshed |= item.msg.equals("Refreshing purchases finished.");
        assertTrue(refreshed);
        // The order id is far shorter than 33 characters and the manager has no key, so vip stays
        // false and the purchase is never acknowledged.
        assertFalse(UApp.instance.isVip());
        assertFalse(vip.isAcknowledged());
        start();
        // Without VIP the banner is still loaded into its holder.
        assertEquals(1, holder().getChildCount());
    }
}
