package com.brabevex.player

/** Cantidad de canales por categoría, en un solo pase. */
fun channelCounts(list: List<Channel>): Map<String, Int> =
    list.groupingBy { it.categoryId }.eachCount()
