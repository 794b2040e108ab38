/*
 * Classifies the device once, at application start, as low-resource or not; screens and loaders
 * then ask isLowResource to choose smaller images, fewer animations and lighter loads. The answer
 * is the platform's low-RAM flag. Until detect has run, isLowResource is false.
 */
package com.brabevex.player

import android.app.ActivityManager
import android.content.Context

object PerformanceProfile {
    @Volatile
    private var low = false

    fun detect(context: Context) {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        low = am?.isLowRamDevice == true
    }

    fun isLowResource(): Boolean = low
}
