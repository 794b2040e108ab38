package com.brabevex.player

import android.content.Context

internal data class CatalogRequest(
    val context: Context,
    val profileId: String,
    val force: Boolean = false,
)
