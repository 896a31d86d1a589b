// Stand-in for Google Mobile Ads' com.google.ads.mediation.admob.AdMobAdapter (the SDK is not served here).
package com.google.ads.mediation.admob;

/**
 * Only names the AdMob network when its extras are added to a request.
 */
public final class AdMobAdapter {
}
