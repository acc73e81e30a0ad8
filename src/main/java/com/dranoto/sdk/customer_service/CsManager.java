/*
 * Customer-service entry point. getInstance creates a single CsManagerImpl through the holder
 * class on its first call, and that subclass supplies the behaviour behind these empty methods,
 * including the openPage calls made by CustomerServiceFragment.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;

import com.dranoto.sdk.util.SdkGlobals;

public class CsManager extends SdkGlobals {
    CsManager() {
    }

    public static CsManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final CsManager instance = new CsManagerImpl();
    }

    void openPage(Activity activity, String url, boolean isNeedData) {
    }

    public void showCustomerServicePage(Activity activity, String pageAction) {
    }

    public void startCustomerServiceActivity(Activity activity) {
    }
}
