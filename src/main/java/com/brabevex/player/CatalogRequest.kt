package com.brabevex.player

import android.content.Context

data class CatalogRequest(
    val context: Context,
    val profileId: String,
    val force: Boolean = false,
    /** Lets a catalog read take the disk file at any age. */
    val allowStaleCache: Boolean = false,
)
