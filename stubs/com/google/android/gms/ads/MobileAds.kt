// Stand-in for the ad service (not rebuilt here): initialisation completes at once and serves nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) = listener()
}
