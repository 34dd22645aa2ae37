package com.android.vending.billing;

import android.os.Bundle;

/**
 * The store's in-app billing service (version 3), with only the calls that IabHelper makes.
 * Each Bundle answer holds RESPONSE_CODE, 0 meaning OK.
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
}
