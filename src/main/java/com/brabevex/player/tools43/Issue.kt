/*
 * Lists the kinds of problem a report can carry, each with a lowercase code.
 */
package com.brabevex.player.tools43

/** The reported problems. */
enum class Issue(val code: String) {
    SIGNAL("signal"),
    FREEZE("freeze"),
    AUDIO("audio"),
    WRONG("wrong"),
}
