/*
 * Wraps one Play Billing client shared by all activities. connect builds the client once and
 * starts a connection; on success it queries details for the subscription and one-time ids given
 * to init. Results of setup, query, purchase and consume go to the single listener from
 * setListener, each with a flag saying whether the activity that last acted is that listener's
 * owner. One-time products are consumed right after a successful purchase so they can be bought
 * again, while subscriptions are not. disconnect from the owner clears everything, after which
 * connect must run again before any other call.
 */
package com.bralafen.manydollars.util;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.bralafen.manydollars.common.PurchaseCache;
import com.bralafen.manydollars.view.listener.BillingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;

/**
 * Google Play 结算 (billing 4.0.0); results come on the main thread, as the library delivers them.
 */
public class GoogleBillingUtil implements PurchasesUpdatedListener {

    /**
     * Tells listener.onFail which step failed.
     */
    public enum BillingOperation { SETUP, QUERY, PURCHASE, CONSUME }

    private static final GoogleBillingUtil INSTANCE = new GoogleBillingUtil();
    /**
     * Static, so the ids set by init apply to every later connect and to getProductType.
     */
    private static String[] subsIds = {};
    private static String[] inAppIds = {};
    private BillingClient client;
    private BillingListener listener;
    // isNewInstance: the activity that started the last operation is the one given to setListener
    private Activity owner;
    /**
     * The activity that most recently called connect or launched a purchase; each callback
     * compares it with owner to get its flag.
     */
    private Activity current;

    public static void init(String[] subs, String[] inApp) {
        subsIds = subs;
        inAppIds = inApp;
    }

    public static GoogleBillingUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Only one listener at a time: a second activity calling this takes over all callbacks, and
     * disconnect from the earlier owner is then ignored.
     */
    public GoogleBillingUtil setListener(Activity activity, BillingListener billingListener) {
        owner = activity;
        listener = billingListener;
        return this;
    }

    public GoogleBillingUtil connect(Activity activity) {
        // Recorded before setup starts, so the setup callback can compare it with owner.
        current = activity;
        // Built on the application context, so the client does not hold the first activity; later
        // calls reuse it and only start a new connection.
        if (client == null) {
            client = BillingClient.newBuilder(activity.getApplicationContext())
                    .enablePendingPurchases().setListener(this).build();
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                // Results that arrive after disconnect, or before any listener was set, are
                // dropped.
                if (listener == null)
                    return;
                if (result.getResponseCode() != OK) {
                    listener.onFail(BillingOperation.SETUP, result.getResponseCode(), current == owner);
                    return;
                }
                listener.onSetupSuccess(current == owner);
                // Both queries start only after setup succeeds, and their answers come back
                // separately, in either order.
                query(BillingClient.SkuType.SUBS, subsIds);
                query(BillingClient.SkuType.INAPP, inAppIds);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        return this;
    }

    private void query(String type, String[] ids) {
        // Arrays.asList wraps the id array without copying it.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(type).setSkusList(Arrays.asList(ids)).build();
        client.querySkuDetailsAsync(params, (result, list) -> {
            if (listener == null)
                return;
            if (result.getResponseCode() == OK)
                listener.onQuerySuccess(type, list, current == owner);
            else
                listener.onFail(BillingOperation.QUERY, result.getResponseCode(), current == owner);
        });
    }

    public void disconnect(Activity activity) {
        // Only the owner can tear down; a call from any other activity leaves the client connected
        // and the listener in place.
        if (activity != owner)
            return; // another activity has taken the listener
        listener = null;
        owner = current = null;
        // From here the client is null, so every method that uses it needs connect first.
        client.endConnection();
        client = null;
    }

    /**
     * Subscription and one-time launches take the same path; the SkuDetails itself tells the
     * library which kind of product it is.
     */
    public void launchSubsPurchase(Activity activity, SkuDetails skuDetails) {
        launch(activity, skuDetails);
    }

    public void launchInAppPurchase(Activity activity, SkuDetails skuDetails) {
        launch(activity, skuDetails);
    }

    private void launch(Activity activity, SkuDetails skuDetails) {
        current = activity;
        // A null detail, which getSubsDetail returns for an index past the cached list, goes to
        // onError instead of reaching the library.
        if (skuDetails == null) {
            listener.onError(BillingOperation.PURCHASE, current == owner);
            return;
        }
        // a launch that fails is reported by the library itself through onPurchasesUpdated
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        if (listener == null)
            return;
        // A cancelled or failed purchase arrives here as a non-OK code and is reported as a
        // PURCHASE failure.
        if (result.getResponseCode() != OK) {
            listener.onFail(BillingOperation.PURCHASE, result.getResponseCode(), current == owner);
            return;
        }
        // a pending purchase is not paid yet
        List<Purchase> paid = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                paid.add(purchase);
        }
        // Called even when every purchase was pending, with an empty list.
        listener.onPurchaseSuccess(paid, current == owner);
        for (Purchase purchase : paid) {
            // The product type is judged from the first SKU of the purchase against the init
            // lists; an id in neither list gives "" and is not consumed.
            if (getProductType(purchase.getSkus().get(0)).equals(BillingClient.SkuType.INAPP))
                consume(purchase.getPurchaseToken());
        }
    }

    private void consume(String token) {
        // The token passed to onConsumeSuccess is the one the library hands back in this callback.
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (result, purchaseToken) -> {
            if (listener == null)
                return;
            if (result.getResponseCode() == OK)
                listener.onConsumeSuccess(purchaseToken, current == owner);
            else
                listener.onFail(BillingOperation.CONSUME, result.getResponseCode(), current == owner);
        });
    }

    public SkuDetails getSubsDetail(int i) {
        return detail(PurchaseCache.subsList, i);
    }

    public SkuDetails getInAppDetail(int i) {
        return detail(PurchaseCache.inAppList, i);
    }

    private static SkuDetails detail(List<SkuDetails> list, int i) {
        // Gives null rather than throwing when the cache is unset or the index is too large, e.g.
        // index 3 on a two-item list.
        return list != null && i < list.size() ? list.get(i) : null;
    }

    public String getProductType(String sku) {
        // Subscription ids are checked first, so an id in both lists counts as a subscription.
        if (Arrays.asList(subsIds).contains(sku))
            return BillingClient.SkuType.SUBS;
        return Arrays.asList(inAppIds).contains(sku) ? BillingClient.SkuType.INAPP : "";
    }

    public int getActiveSubscriptionCount(Activity activity) {
        // A synchronous query of the subscriptions the library already knows about; it needs a
        // connected client.
        List<Purchase> list = client.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
        int count = 0;
        if (list != null) {
            for (Purchase purchase : list) {
                // Pending subscriptions are not counted.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    count++;
            }
        }
        return count;
    }
}
