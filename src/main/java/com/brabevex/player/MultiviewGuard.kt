/*
 * Reads device memory and codec capabilities from the Android framework to gate multiview.
 * memoryAllows converts ActivityManager byte counts to megabytes and hands them to
 * MultiviewPolicy. supportsTwoDecoders scans the regular codec list for a hardware decoder of the
 * given type that can run two instances at once.
 */
package com.brabevex.player

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecList
import android.os.Build

/** Hardware and framework checks that decide whether multiview may start. */
object MultiviewGuard {
    fun memoryAllows(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
        // Bytes are divided by 1,048,576 with integer truncation, so 1,468,006,400 total bytes
        // becomes exactly 1400 MB and just meets the total threshold.
        return MultiviewPolicy.memoryAllows(
            totalMb = memory.totalMem / 1_048_576L,
            availableMb = memory.availMem / 1_048_576L,
            lowMemory = memory.lowMemory,
            lowRam = manager.isLowRamDevice,
        )
    }

    /** Whether a non-encoder hardware decoder for [mime] supports at least two instances. */
    fun supportsTwoDecoders(mime: String): Boolean {
        // The per-type maxSupportedInstances query used below needs API 23, so older devices
        // always report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        // Any exception thrown while listing codecs or reading capabilities becomes false through
        // getOrDefault.
        return runCatching {
            val emulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
                Build.PRODUCT.startsWith("sdk")
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { codec ->
                val software = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    codec.isSoftwareOnly
                } else {
                    codec.name.startsWith("OMX.google.") || codec.name.startsWith("c2.android.")
                }
                // A codec counts only if it decodes, is not software, lists the mime
                // case-insensitively and reports two or more concurrent instances. any() stops at
                // the first match.
                !codec.isEncoder && !software && codec.supportedTypes.any { it.equals(mime, ignoreCase = true) } &&
                    codec.getCapabilitiesForType(mime).maxSupportedInstances >= 2
            }
        }.getOrDefault(false)
    }
}
