/*
 * Empty marker interface implemented by both PurchaseManager and StoreBillingBase.
 */
package com.dranoto.sdk.billing;

public interface BillingApi {
}
