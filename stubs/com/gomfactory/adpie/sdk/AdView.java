/* Stand-in for the AdPie ad SDK's banner: an empty view that serves no ad and reaches no network. */
package com.gomfactory.adpie.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public interface AdListener {
        void onAdLoaded();

        void onAdFailedToLoad(int errorCode);

        void onAdClicked();
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleUp(boolean scaleUp) {
    }

    public void setSlotId(String slotId) {
    }

    /**
     * This stub does nothing and never calls the listener, unlike the real banner, which reports a
     * loaded or failed ad.
     */
    public void load() {
    }

    public void setAdListener(AdListener listener) {
    }

    public void destroy() {
    }
}
