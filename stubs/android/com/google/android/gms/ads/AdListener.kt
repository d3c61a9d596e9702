// Stand-in for Google Mobile Ads' interstitial listener.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClosed() {}
}
