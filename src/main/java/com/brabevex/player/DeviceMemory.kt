/*
 * Classifies the device as low-memory once and caches the answer for the life of the process.
 * memoryClassMb reads the app memory class fresh on every call.
 */
package com.brabevex.player

import android.app.ActivityManager
import android.content.Context

/** Clasifica el dispositivo como "poca memoria" o no.
 *
 *  La marca se calcula una sola vez (isLowRamDevice, RAM total y clase de
 *  memoria de la app) y queda guardada para el resto del proceso.
 */
object DeviceMemory {

    /**
     * Null means not computed yet. Volatile makes a value written under the lock visible to the
     * lock-free read in isLow.
     */
    @Volatile private var low: Boolean? = null

    fun isLow(context: Context): Boolean {
        low?.let { return it }
        synchronized(this) {
            // A second check inside the lock lets only the first thread compute the value; later
            // callers return the cached one.
            low?.let { return it }
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
            // A totalMem of 0 falls outside 1..2_200_000_000 and does not count as low on its own.
            // A memoryClass of exactly 192 does count as low.
            val result = am.isLowRamDevice ||
                mi.totalMem in 1L..2_200_000_000L || am.memoryClass <= 192
            low = result
            return result
        }
    }

    fun memoryClassMb(context: Context) =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass
}
