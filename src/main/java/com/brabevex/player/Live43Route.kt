/*
 * Pairs each playback engine with a stream extension and ranks fallback routes; a chosen route is
 * stored as "NAME:timestamp" text that read parses back only while still fresh.
 */
package com.brabevex.player

internal enum class Live43Route(val engine: PlayerEngine, val extension: String) {
    MEDIA_HLS(PlayerEngine.MEDIA3, "m3u8"),
    MEDIA_TS(PlayerEngine.MEDIA3, "ts"),
    VLC_HLS(PlayerEngine.VLC, "m3u8"),
    VLC_TS(PlayerEngine.VLC, "ts");

    // Routes closest to this one come first: same route, same engine, same extension, then the rest.
    fun order(configured: PlayerEngine): List<Live43Route> =
        entries.filter { configured == PlayerEngine.AUTOMATIC || it.engine == configured }
            .sortedWith(
                compareBy<Live43Route> {
                    // Example: VLC_TS under AUTOMATIC gives VLC_TS, VLC_HLS, MEDIA_TS, MEDIA_HLS,
                    // and a configured engine keeps only that engine's two routes.
                    when {
                        it == this -> 0
                        it.engine == engine -> 1
                        it.extension == extension -> 2
                        else -> 3 }
                })

    fun encode(now: Long): String = "$name:$now"

    companion object {
        // Accepts only values written within the last 24 hours.
        fun read(raw: String?, now: Long): Live43Route? {
            val since = raw?.substringAfter(':')?.toLongOrNull() ?: return null
            // A negative timestamp or one later than now also yields null, as does an unknown
            // name.
            if (since < 0 || now < since || now - since >= 86_400_000L) return null
            return entries.firstOrNull { it.name == raw.substringBefore(':') }
        }
    }
}
