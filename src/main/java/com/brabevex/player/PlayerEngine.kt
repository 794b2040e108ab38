package com.brabevex.player

enum class PlayerEngine { AUTOMATIC, MEDIA3, VLC }
