// Stand-in for Google Mobile Ads' AdListener, which no registry here serves: the ad events the app listens to.
package com.google.android.gms.ads;

/**
 * Only onAdClosed here; the real class has more callbacks.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
