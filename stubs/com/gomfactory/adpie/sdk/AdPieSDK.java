/* Stand-in for the AdPie ad SDK: no registry here serves it. It serves no ad and reaches no network. */
package com.gomfactory.adpie.sdk;

import android.content.Context;

public class AdPieSDK {

    private static final AdPieSDK instance = new AdPieSDK();

    public static AdPieSDK getInstance() {
        return instance;
    }

    /**
     * This stub ignores context and appId; the real SDK initializes itself with them.
     */
    public void initialize(Context context, String appId) {
    }
}
