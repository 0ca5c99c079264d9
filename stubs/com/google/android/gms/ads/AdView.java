// Stand-in for the ad SDK's banner view: an empty view that keeps the last request it was asked to load.
package com.google.android.gms.ads;

import adrequest.AdLoadRequest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdLoadRequest loadedRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores it; the real AdView fetches an ad.
     */
    public void loadAd(AdLoadRequest request) {
        loadedRequest = request;
    }
}
