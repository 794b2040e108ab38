/*
 * Maps times to guide visuals: a now-marker x position inside the window and a program's elapsed
 * fraction.
 */
package com.brabevex.player

object GuideVisual431 {
    fun marker(now: Long, start: Long, left: Int, width: Int): Float? {
        val offset = now - start
        if (width <= 0 || offset !in 0 until GuideTimeline.WINDOW) return null
        // Example: an offset of 2,700,000 with left 10 and width 300 gives 160.
        return left + width * (offset.toFloat() / GuideTimeline.WINDOW)
    }

    fun progress(now: Long, program: EpgProgram?): Float? {
        if (program == null || now !in program.startMs until program.endMs) return null
        return (now - program.startMs).toFloat() / (program.endMs - program.startMs)
    }
}
