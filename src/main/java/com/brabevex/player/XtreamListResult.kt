/*
 * Parsed items with a success flag; rowCount defaults to items.size.
 */
package com.brabevex.player

data class XtreamListResult<out T>(
    val items: List<T>,
    val successful: Boolean,
    val rowCount: Int = items.size,
)
