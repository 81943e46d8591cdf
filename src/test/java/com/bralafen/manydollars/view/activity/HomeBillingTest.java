/*
 * Runs HomeActivity against the real billing client, where no Play billing service exists, and
 * checks the toasts and the subscribed flag that follow. start builds and resumes a new activity,
 * with or without a "pay_id" extra, then advances the main looper so the connection attempt can
 * report back. GoogleBillingUtil is a shared singleton and PurchaseCache.subsList is static, so
 * tearDown destroys the activity and clears the list after each test. Purchase results are
 * injected straight into the singleton's listener instead of coming from a purchase flow.
 */
package com.bralafen.manydollars.view.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.*;
import com.bralafen.manydollars.R;
import com.bralafen.manydollars.common.PurchaseCache;
import com.bralafen.manydollars.util.GoogleBillingUtil;
import com.bralafen.manydollars.utils.NetworkUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HomeBillingTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Each start overwrites this field, so it holds the most recently started activity, and
     * tearDown acts only on that one.
     */
    private ActivityController<HomeActivity> home;

    @After // ends the billing connection: GoogleBillingUtil is a singleton
    public void tearDown() {
        home.pause().stop().destroy();
        // Clearing the list keeps the entry set by purchaseDialog out of the other tests.
        PurchaseCache.subsList = null;
    }

    private void start(boolean pay) {
        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(ctx, HomeActivity.class).putExtra("pay_id", pay ? "1" : null)).setup();
        // Advancing one second runs the delayed main-looper tasks in that span, including the
        // setup callback and its toast.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void assertToast(int id) {
        assertEquals(ctx.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeWithoutPlayIsUnpaid() {
        // The flag is set first so the test can show that resuming without billing clears it.
        NetworkUtils.setSubscribed(ctx, true);
        start(false);
        assertToast(R.string.billing_result_billing_unavailable);
        assertFalse(NetworkUtils.isSubscribed(ctx));
        // With pay_id set, the latest toast becomes the set-up error rather than
        // billing-unavailable.
        start(true);
        assertToast(R.string.billing_result_set_up_error);
    }

    @Test
    public void purchaseDialog() throws Exception {
        // One subscription is built from JSON, and the dialog's single row is expected to show its
        // title and price.
        PurchaseCache.subsList = Collections.singletonList(new SkuDetails(
                "{\"productId\":\"product1\",\"type\":\"subs\",\"price\":\"$1.99\",\"title\":\"Monthly\"}"));
        start(true);
        // The flag is set after start because resume clears it; the row tap then gives the
        // already-owned toast.
        NetworkUtils.setSubscribed(ctx, true);
        View row = tapRow();
        assertEquals("Monthly", ((TextView) row.findViewById(R.id.tv_purchase_title)).getText());
        assertEquals("$1.99", ((TextView) row.findViewById(R.id.tv_purchase_price)).getText());
        assertToast(R.string.billing_result_item_already_owned);

        start(true); // its resume cleared the state
        // The log is cleared so the count below covers only the second tap.
        ShadowLog.clear();
        tapRow();
        // no Play service: the library itself reports the failed launch, once, code -1
        assertEquals(1, ShadowLog.getLogsForTag("peter").stream().filter(l -> l.msg.endsWith("= -1")).count());
    }

    /**
     * Idles so the dialog is on screen, clicks the first row of the latest dialog's list, then
     * idles again so the work posted by the click, and any toast, has run.
     */
    private View tapRow() {
        shadowOf(getMainLooper()).idle();
        View row = ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_dialog_purchase_item)).getChildAt(0);
        row.performClick();
        shadowOf(getMainLooper()).idle();
        return row;
    }

    @Test
    public void purchaseResultsReachTheListener() throws Exception {
        start(false);
        // One prefix is closed with different purchaseState values; "s" is the signature argument
        // of Purchase.
        String json = "{\"productId\":\"product1\",\"purchaseToken\":\"t\",\"purchaseState\":";
        update(0, new Purchase(json + "4}", "s"));
        assertFalse(NetworkUtils.isSubscribed(ctx)); // pending is not paid
        update(0, new Purchase(json + "0}", "s"));
        assertToast(R.string.billing_result_subscribe_ok);
        assertTrue(NetworkUtils.isSubscribed(ctx));
        // The null purchase is passed on as a null list, not an empty one.
        update(1, null);
        assertToast(R.string.billing_result_user_canceled);
    }

    private static void update(int code, Purchase p) {
        // The BillingResult carries only a response code, and the purchase is wrapped in a
        // one-element list.
        GoogleBillingUtil.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(),
                p == null ? null : Collections.singletonList(p));
    }
}
