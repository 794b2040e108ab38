/*
 * Lists the three live preview modes: automatic, manual and off.
 */
package com.brabevex.player

internal enum class LivePreviewMode {
    AUTOMATIC,
    MANUAL,
    OFF
}
