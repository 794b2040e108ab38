package com.brabevex.player

/** Código HTTP y cuerpo de una respuesta de login. */
internal data class LoginHttpResponse(
    val code: Int,
    val body: String,
)
