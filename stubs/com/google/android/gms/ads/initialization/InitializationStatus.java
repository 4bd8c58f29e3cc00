// Stand-in for Google Mobile Ads' InitializationStatus, which no registry here serves.
package com.google.android.gms.ads.initialization;

/**
 * Has no methods here; the real one has getAdapterStatusMap.
 */
public interface InitializationStatus {
}
