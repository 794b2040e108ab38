/*
 * Holds the pattern that pulls an episode number out of a name.
 */
package com.brabevex.player

import kotlin.text.Regex

/**
 * Matches a standalone "E" plus digits; "Capitulo E12" captures "12".
 */
internal val EPISODE_NUM = Regex("\\bE(\\d+)\\b")
