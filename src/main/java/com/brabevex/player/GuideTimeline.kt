/*
 * Lays a three-slot guide window out as cells of programs and empty gaps, and moves that window in
 * whole-window steps within a bounded range.
 */
package com.brabevex.player

object GuideTimeline {
    const val SLOT = 1_800_000L
    const val WINDOW = SLOT * 3L

    data class Cell(val start: Long, val end: Long, val program: EpgProgram?)

    /**
     * Example: base 0, start 0, direction 1 gives 5,400,000. The clamp keeps start between base
     * and base plus 45 slots.
     */
    fun page(base: Long, start: Long, direction: Int): Long =
        (start + WINDOW * direction).coerceIn(base, base + SLOT * 45L)

    fun cells(programs: List<EpgProgram>, start: Long): List<Cell> {
        val end = start + WINDOW
        val result = mutableListOf<Cell>()
        var cursor = start
        /**
         * Start order keeps the cursor moving forward, so any overlap with an earlier cell is
         * clipped off and gaps become null cells.
         */
        for (program in programs.sortedBy { it.startMs }) {
            if (program.startMs >= end) break
            val visibleStart = maxOf(cursor, program.startMs)
            val visibleEnd = minOf(end, program.endMs)
            if (visibleEnd <= visibleStart) continue
            if (visibleStart > cursor) result += Cell(cursor, visibleStart, null)
            result += Cell(visibleStart, visibleEnd, program)
            cursor = visibleEnd
        }
        /**
         * A trailing gap fills the window to its end.
         */
        if (cursor < end) result += Cell(cursor, end, null)
        return result
    }
}
