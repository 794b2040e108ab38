package com.brabevex.player

/** Actualización disponible: versión + APK + changelog + SHA-256. */
data class Update(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val changelog: String,
    val sha256: String,
)
