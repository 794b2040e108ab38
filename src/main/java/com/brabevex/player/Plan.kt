/*
 * Holds five integer buffer settings: min, max, start, resume and mib.
 */
package com.brabevex.player

data class Plan(val min: Int, val max: Int, val start: Int, val resume: Int, val mib: Int)
