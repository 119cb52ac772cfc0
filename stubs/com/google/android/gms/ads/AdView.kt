// Stand-in for the ad service (not rebuilt here): the banner's place in the layout; loadAd loads nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Loads and shows nothing, unlike the real AdView, which requests an ad.
     */
    fun loadAd(request: AdRequest) {}
}
