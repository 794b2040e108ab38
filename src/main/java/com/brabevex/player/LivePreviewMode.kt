/*
 * Lists the three live preview modes: automatic, manual and off.
 */
package com.brabevex.player

enum class LivePreviewMode {
    AUTOMATIC,
    MANUAL,
    OFF
}
