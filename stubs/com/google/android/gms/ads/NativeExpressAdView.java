// Stand-in for Google Mobile Ads' com.google.android.gms.ads.NativeExpressAdView (the SDK is not served here).
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A native ad slot. It keeps the room of its AdSize, but no request fills, so it stays empty.
 */
public final class NativeExpressAdView extends View {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    private final NoFill loader = new NoFill() {
        @Override
        AdListener listener() {
            return adListener;
        }
    };

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // With no ad size or ad unit id set this just logs; the SDK throws IllegalStateException.
        loader.load(adUnitId, request);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(adSize.getWidthInPixels(getContext()), widthMeasureSpec),
                resolveSize(adSize.getHeightInPixels(getContext()), heightMeasureSpec));
    }
}
