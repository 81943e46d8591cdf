/*
 * Process-wide holder for the two SkuDetails lists, subscriptions and one-time products, which
 * GoogleBillingUtil reads by index.
 */
package com.bralafen.manydollars.common;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/** SKU details from the last query; null until then. */
public class PurchaseCache {
    public static List<SkuDetails> subsList;
    public static List<SkuDetails> inAppList;
}
