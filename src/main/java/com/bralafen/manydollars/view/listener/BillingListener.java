/*
 * Receives the outcomes of billing operations: setup, SKU detail queries by type, purchases,
 * consumption by purchase token, and failures tagged with the operation, where only onFail carries
 * an error code.
 */
package com.bralafen.manydollars.view.listener;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bralafen.manydollars.util.GoogleBillingUtil;

import java.util.List;

/** isNewInstance: the result answers the activity given to GoogleBillingUtil.setListener. */
public interface BillingListener {
    void onSetupSuccess(boolean isNewInstance);

    void onQuerySuccess(@NonNull String querySkuType, @NonNull List<SkuDetails> skuDetailsList, boolean isNewInstance);

    void onPurchaseSuccess(@NonNull List<Purchase> purchaseList, boolean isNewInstance);

    void onConsumeSuccess(@NonNull String token, boolean isNewInstance);

    void onFail(@NonNull GoogleBillingUtil.BillingOperation tag, int errorCode, boolean isNewInstance);

    void onError(@NonNull GoogleBillingUtil.BillingOperation tag, boolean isNewInstance);
}
