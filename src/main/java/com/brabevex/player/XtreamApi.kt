/*
 * Talks to an Xtream Codes style panel over HTTP. It builds player_api.php URLs with URL-encoded
 * credentials, reads account and login state, downloads catalogs, movie details and episode lists,
 * and builds playback URLs. Catalog lists go through catalogList and CatalogListLoader: a usable
 * disk file, else up to two network tries via readCatalog, whose rows are written to the disk file.
 * Each try streams the JSON array through collectCatalog and a per-row parser. Every request first
 * passes PanelGuard, and 403/429 responses and connection timeouts are reported back to it.
 * Episode lists share one in-memory snapshot, guarded by a Mutex and invalidated by a generation
 * counter.
 */
package com.brabevex.player

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import android.util.MalformedJsonException
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** Descubrimiento de contenido Xtream Codes (player_api.php). */
object XtreamApi {
    /**
     * known is true only when the body parsed and held a user_info object. active compares status
     * to "Active" ignoring case. On any failure all three fields are false or empty, so known is
     * what tells a failure apart from an inactive account.
     */
    data class AccountStatus(
        val known: Boolean,
        val active: Boolean,
        val status: String
    )

    /**
     * Used by get for both connect and read on small requests: account info, expiry, movie detail
     * and episodes.
     */
    private const val TIMEOUT_MS = 10_000
    // Catálogos: 15 s para conectar y 45 s para leer.
    private const val CATALOG_CONNECT_TIMEOUT_MS = 15_000
    private const val CATALOG_READ_TIMEOUT_MS = 45_000
    /**
     * Cap on matches in findByTitles; collectCatalog stops reading the array once this many rows
     * are accepted.
     */
    internal const val MATCH_LIMIT = 2_000
    internal data class EpisodeKey(val server: String, val user: String, val seriesId: String)
    /**
     * generation is the counter value taken when the read began; the snapshot is only served while
     * episodeGeneration still equals it.
     */
    internal data class EpisodeSnapshot(val key: EpisodeKey, val items: List<MediaItemX>, val generation: Long)
    // Último listado de episodios leído; al limpiar la caché sube la generación y el snapshot deja de valer.
    @Volatile
    internal var episodeSnapshot: EpisodeSnapshot? = null
    /**
     * Only clearEpisodeCache increments it; episodes compares it before using a snapshot and again
     * before storing one.
     */
    internal val episodeGeneration = AtomicLong()
    /**
     * Held across the whole check, fetch and store in episodes, so concurrent calls wait for the
     * first read instead of each downloading.
     */
    internal val episodeLock = Mutex()
    /**
     * Bumps the generation before nulling the snapshot and does not take the mutex. A read already
     * in flight with the old generation fails the check before storing, so its result is not kept.
     */
    internal fun clearEpisodeCache() {
        episodeGeneration.incrementAndGet()
        episodeSnapshot = null
    }
    /**
     * Form encoding: a space becomes "+" and reserved characters are percent-encoded. It is used
     * for credentials and ids in both query strings and paths.
     */
    internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    internal fun api(base: String, user: String, pass: String, action: String? = null) =
        "$base/player_api.php?username=${enc(user)}&password=${enc(pass)}" +
            (action?.let { "&action=$it" }.orEmpty())

    /**
     * Returns the whole body as a string, or null when PanelGuard refuses, the status is not 2xx,
     * or anything throws. 403 and 429 mark the panel blocked before returning null, and connection
     * timeouts are noted with the guard.
     */
    internal fun get(url: String, connectTimeoutMs: Int = TIMEOUT_MS, readTimeoutMs: Int = TIMEOUT_MS): String? {
        // acquireBlocking may block the thread, which is why every caller runs on Dispatchers.IO.
        if (!PanelGuard.acquireBlocking(url)) return null
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            connection.setRequestProperty("User-Agent", "IPTVSmartersPlayer")
            // Reading responseCode is what sends the request, so the timeouts and headers must be
            // set before it.
            val code = connection.responseCode
            if (code == 403 || code == 429) PanelGuard.markBlocked(url, "http=$code")
            if (code !in 200..299) {
                null
            } else {
                // readText holds the full body in memory, which suits these small responses;
                // catalogs stream through readCatalog instead.
                connection.inputStream.use { it.bufferedReader(Charsets.UTF_8).readText() }
            }
        } catch (e: Exception) {
            if (isConnectionTimeout(e)) PanelGuard.noteTimeout(url)
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Returns the first usable list. A request that allows a stale cache takes the disk file at any
     * age; otherwise CatalogListLoader takes it only while fresh, or reads the network and writes
     * the rows to the disk file, which catalog search, title matching and the home seed read. When
     * every path fails it returns an empty list with false as the second argument.
     */
    private suspend fun <T : Any> catalogList(
        base: String,
        user: String,
        pass: String,
        kind: CatalogKind,
        request: CatalogRequest?,
        parse: (JsonReader) -> T?,
        limit: Int = Int.MAX_VALUE,
        accept: (T) -> Boolean = { true }
    ): XtreamListResult<T> = withContext(Dispatchers.IO) {
        // With request null there is no disk file to consult, so the call goes straight to the
        // network.
        if (request != null && !request.force && request.allowStaleCache) {
            // ensureActive inside the row loop lets a cancelled coroutine abort a long file read.
            cachedCatalog(request, base, kind, parse, limit, accept, checkActive = { ensureActive() })
                ?.let { return@withContext it }
        }
        @Suppress("UNCHECKED_CAST")
        CatalogListLoader(request, base, user, pass, kind, parse, limit) { accept(it as T) }.load() as XtreamListResult<T>
    }

    /**
     * The reader must be positioned at a top-level array. parse consumes exactly one element and
     * returns null to skip it. parsed counts every non-null row, whether or not accept takes it,
     * while items keeps accepted rows up to limit.
     */
    internal fun <T : Any> collectCatalog(
        reader: JsonReader,
        parse: (JsonReader) -> T?,
        limit: Int,
        accept: (T) -> Boolean,
        checkActive: () -> Unit = {},
        onRow: ((T) -> Unit)? = null
    ): XtreamListResult<T> {
        val items = ArrayList<T>()
        reader.beginArray()
        var index = 0
        var parsed = 0
        while (reader.hasNext()) {
            // Comprueba la cancelación cada 256 filas.
            if ((index++ and 0xff) == 0) checkActive()
            // Even when parse returns null it must have consumed the whole element, or the next
            // iteration would read from the middle of it.
            val row = parse(reader) ?: continue
            parsed++
            onRow?.invoke(row)
            // onRow sees every parsed row, including rejected rows and rows past the limit.
            if (items.size < limit && accept(row)) items.add(row)
            // Sin onRow no hace falta seguir leyendo una vez alcanzado el límite.
            if (limit > 0 && items.size >= limit && onRow == null) {
                return XtreamListResult(items, true, parsed)
            }
        }
        reader.endArray()
        // Trailing content makes check throw IllegalStateException. Inside readCatalog that
        // becomes a null without stopRetry, so it allows another try.
        check(reader.peek() == JsonToken.END_DOCUMENT)
        // An empty array "[]" gives false in the second argument, because no row was parsed.
        return XtreamListResult(items, parsed > 0, parsed)
    }

    /**
     * Writes one row as an object with the same keys the parse functions read, so a written row
     * parses back into an equal value. A type that matches no branch is written as an empty
     * object.
     */
    internal fun <T> writeCatalogRow(out: JsonWriter, value: T) {
        out.beginObject()
        when (value) {
            is Channel -> out.name("stream_id").value(value.id).name("name").value(value.name)
                .name("stream_icon").value(value.logo).name("category_id").value(value.categoryId)
            is Category -> out.name("category_id").value(value.id).name("category_name").value(value.name)
            is MediaItemX -> {
                val series = value.kind == MediaKind.SERIES
                // Series use series_id and cover while movies use stream_id and stream_icon,
                // mirroring parseSeries and parseMovie.
                out.name(if (series) "series_id" else "stream_id").value(value.id).name("name").value(value.name)
                    .name(if (series) "cover" else "stream_icon").value(value.image)
                    .name("category_id").value(value.categoryId)
                    .name("rating").value(value.rating).name("year").value(value.year)
                if (series) {
                    // updated is written as a string; parseSeries reads last_modified as text and
                    // converts it back with toLongOrNull.
                    out.name("plot").value(value.plot).name("last_modified").value(value.updated.toString())
                } else {
                    out.name("container_extension").value(value.ext)
                }
            }
        }
        out.endObject()
    }

    // stopRetry[0] queda en true cuando otro intento no serviría (4xx, panel en pausa o fallo de red).
    internal fun <T> readCatalog(url: String, parse: (JsonReader) -> T, stopRetry: BooleanArray? = null): T? {
        // A paused panel also sets stopRetry, so catalogList gives up at once instead of trying
        // again.
        if (!PanelGuard.acquireBlocking(url)) {
            stopRetry?.set(0, true)
            return null
        }
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = CATALOG_CONNECT_TIMEOUT_MS
            connection.readTimeout = CATALOG_READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            connection.setRequestProperty("User-Agent", "IPTVSmartersPlayer")
            if (connection.responseCode !in 200..299) {
                // Only 4xx stops retries; a 5xx or another non-2xx code leaves the flag unset and
                // allows the second try.
                if (connection.responseCode in 400..499) stopRetry?.set(0, true)
                if (connection.responseCode == 403 || connection.responseCode == 429) {
                    PanelGuard.markBlocked(url, "http=${connection.responseCode}")
                }
                null
            } else {
                // The array is parsed straight from the stream while the connection is open, so a
                // large catalog is never held as one string.
                connection.inputStream.buffered().use { stream ->
                    JsonReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                        reader.isLenient = true
                        parse(reader)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation raised by ensureActive inside parse ends the coroutine
            // instead of being turned into a null result.
            throw e
        } catch (e: Exception) {
            // A network IOException stops retries. MalformedJsonException and non-IO errors such
            // as JsonReader's IllegalStateException leave the flag unset, so a bad body gets one
            // more try.
            if (e is IOException && e !is MalformedJsonException) stopRetry?.set(0, true)
            if (isConnectionTimeout(e)) PanelGuard.noteTimeout(url)
            null
        } finally {
            connection?.disconnect()
        }
    }

    // Timeout de conexión: un SocketTimeoutException cuyo mensaje no habla de lectura.
    private fun isConnectionTimeout(error: Throwable): Boolean =
        error !is SSLException && error is SocketTimeoutException &&
            error.message?.contains("read", ignoreCase = true) != true

    // Lectura de plan/estado de la cuenta.
    suspend fun accountStatus(base: String, user: String, pass: String): AccountStatus =
        withContext(Dispatchers.IO) {
            // null from get covers guard refusals, non-2xx codes and network errors, and all of
            // them give the unknown status.
            val body = get(api(base, user, pass)) ?: return@withContext AccountStatus(false, false, "")
            try {
                val info = JSONObject(body).optJSONObject("user_info")
                if (info == null) {
                    AccountStatus(false, false, "")
                } else {
                    val status = info.optString("status")
                    // Example: status "active" gives active true; status "Expired" gives known
                    // true and active false.
                    AccountStatus(true, status.equals("Active", ignoreCase = true), status)
                }
            } catch (e: Exception) {
                AccountStatus(false, false, "")
            }
        }

    // Sondea la autenticación y clasifica la respuesta:
    //   - ACCEPTED    → 200 con user_info.auth == 1 y status "Active".
    //   - REJECTED    → 401, 404, 512, o auth/status no válidos.
    //   - BLOCKED     → panel en pausa, 403/429 o JSON inválido.
    //   - UNREACHABLE → sin respuesta, otro código HTTP o 200 sin user_info.
    internal suspend fun probeLogin(base: String, user: String, pass: String): LoginProbe {
        // host is empty when base does not parse; it is used only in diagnostic events.
        val host = runCatching { URI(base).host }.getOrNull().orEmpty()
        val url = api(base, user, pass, null)
        if (!PanelGuard.acquire(url)) {
            Diag.event("login_transport", "host=$host en_pausa")
            return LoginProbe.BLOCKED
        }
        // A null response comes back as BLOCKED if the guard now considers the panel blocked, for
        // example after the timeout noted in the callback, and as UNREACHABLE otherwise.
        val response = LoginNetwork.get(url, "IPTVSmartersPlayer", null, ProbeErrorHandler(host, url))
            ?: return if (PanelGuard.isBlocked(url))
            LoginProbe.BLOCKED
        else
            LoginProbe.UNREACHABLE

        if (response.code !in 200..299) {
            Diag.event("login_transport", "host=$host http=${response.code}")
            // 401, 404 y 512 se toman como rechazo de credenciales; 403 y 429 pausan el panel.
            return when (response.code) {
                401, 404, 512 -> LoginProbe.REJECTED
                429, 403 -> {
                    PanelGuard.markBlocked(url, "http=${response.code}")
                    LoginProbe.BLOCKED
                }
                else -> LoginProbe.UNREACHABLE
            }
        }

        // 200: solo cuenta como autenticado un JSON con user_info.auth == 1 y status "Active".
        try {
            // A body that is not a JSON object makes JSONObject throw, which leads to the catch
            // and then BLOCKED.
            val info = JSONObject(response.body).optJSONObject("user_info")
            // user_info without an auth key gives UNREACHABLE, not REJECTED. optInt also accepts
            // auth sent as the string "1". Example: auth 1 with status "Expired" gives REJECTED.
            return if (info != null && info.has("auth")) {
                val accepted = info.optInt("auth", 0) == 1 &&
                    info.optString("status").equals("Active", ignoreCase = true)
                if (!accepted) Diag.event(
                    "login_rejected",
                    "host=$host auth=${info.optInt("auth", 0)} status=${info.optString("status").take(20)}"
                )
                if (accepted) LoginProbe.ACCEPTED else LoginProbe.REJECTED
            } else {
                Diag.event("login_transport", "host=$host http=200 sin_user_info len=${response.body.length}")
                LoginProbe.UNREACHABLE
            }
        } catch (e: Exception) {
            // Muestra corta del cuerpo, sin usuario ni contraseña.
            val sample = Regex("[\\r\\n\\t]+").replace(
                response.body.take(80).replace(user, "U").replace(pass, "P"),
                " "
            )
            Diag.event(
                "login_transport",
                "host=$host http=200 json_invalido len=${response.body.length} muestra=$sample"
            )
            // Pausing the panel here makes later requests through PanelGuard wait or give up
            // instead of hitting a panel that answered with non-JSON.
            PanelGuard.markBlocked(url, "json_invalido")
            diagnoseBlockPage(host, response.body, user, pass)
        }
        // Reached only after the catch branch, since both other branches of the try return.
        return LoginProbe.BLOCKED
    }

    // Tras un JSON inválido: registra la forma de la página (usuario y contraseña redactados) y
    // compara las IPs que da el DNS del sistema con las del DNS seguro. Cualquier fallo se ignora.
    private suspend fun diagnoseBlockPage(
        host: String,
        body: String,
        user: String,
        pass: String
    ) {
        // runCatching swallows any failure from page description, DNS lookups or logging, so
        // diagnostics never change the login result.
        runCatching {
            val detail = SecureDns.describePage(body)
                .replace(user, "U").replace(pass, "P")
            // La resolución se hace en el hilo de IO.
            val (viaOs, viaSecure) = withContext(Dispatchers.IO) {
                // The system resolver runs first and the secure lookup second, both in the same IO
                // block.
                InetAddress.getAllByName(host).toList() to SecureDns.lookupSecure(host)
            }
            val sistema = viaOs.joinToString("|") { addr -> addr.hostAddress.orEmpty() }
            val seguro = viaSecure.joinToString("|") { addr -> addr.hostAddress.orEmpty() }
            // Example: system DNS gives A and secure DNS gives B, so the result is true. If the
            // secure lookup returns nothing, the result is false whatever the system returned.
            val ipsDistintas = viaSecure.isNotEmpty() &&
                viaOs.none { os -> viaSecure.any { it.hostAddress == os.hostAddress } }
            Diag.event(
                "login_block_page",
                // `distinto=true`: ninguna IP del DNS del sistema coincide con las del DNS seguro.
                "host=$host dns_cliente=$sistema dns_seguro=$seguro distinto=$ipsDistintas $detail"
                    .take(395)
            )
        }
    }

    // Solo false si el proveedor rechazó las credenciales.
    suspend fun authenticates(base: String, user: String, pass: String): Boolean =
        withContext(Dispatchers.IO) { probeLogin(base, user, pass) != LoginProbe.REJECTED }

    suspend fun expiry(base: String, user: String, pass: String): String =
        withContext(Dispatchers.IO) {
            // Returns exp_date exactly as the panel sends it. A failed request, a missing
            // user_info or a missing field all give "".
            val body = get(api(base, user, pass)) ?: return@withContext ""
            try {
                JSONObject(body).optJSONObject("user_info")?.optString("exp_date").orEmpty()
            } catch (e: Exception) {
                ""
            }
        }

    /**
     * Drops the flag and row count from the result and keeps only the items.
     */
    suspend fun channels(base: String, user: String, pass: String): List<Channel> =
        channelsResult(base, user, pass).items

    internal suspend fun channelsResult(
        base: String,
        user: String,
        pass: String,
        request: CatalogRequest? = null,
        limit: Int = Int.MAX_VALUE
    ): XtreamListResult<Channel> {
        // Con la lista en memoria y su archivo en disco, no se descarga otra vez.
        if (request != null && !request.force && limit == Int.MAX_VALUE) {
            // The in-memory list is looked up by profile id and base.
            val cached = LiveChannelCache.current(request.profileId, base)?.channels
            // The shortcut needs a non-empty list in memory, the catalog file on disk and no
            // limit. The file check runs on IO because it touches the filesystem.
            if (!cached.isNullOrEmpty() &&
                withContext(Dispatchers.IO) { CatalogDiskCache.file(request, base, CatalogKind.LIVE).isFile }
            ) {
                return XtreamListResult(cached, true)
            }
        }
        // Otherwise the normal disk-then-network path runs.
        return catalogList(base, user, pass, CatalogKind.LIVE, request, ::parseChannel, limit)
    }

    suspend fun movies(base: String, user: String, pass: String): List<MediaItemX> =
        moviesResult(base, user, pass).items

    /**
     * Movies use CatalogKind.VOD and parseMovie; the series, live, VOD and series category
     * variants below differ only in kind and parser.
     */
    internal suspend fun moviesResult(
        base: String,
        user: String,
        pass: String,
        request: CatalogRequest? = null,
        limit: Int = Int.MAX_VALUE
    ): XtreamListResult<MediaItemX> =
        catalogList(base, user, pass, CatalogKind.VOD, request, ::parseMovie, limit)

    suspend fun series(base: String, user: String, pass: String): List<MediaItemX> =
        seriesResult(base, user, pass).items

    internal suspend fun seriesResult(
        base: String,
        user: String,
        pass: String,
        request: CatalogRequest? = null,
        limit: Int = Int.MAX_VALUE
    ): XtreamListResult<MediaItemX> =
        catalogList(base, user, pass, CatalogKind.SERIES, request, ::parseSeries, limit)

    suspend fun categories(base: String, user: String, pass: String, request: CatalogRequest? = null): List<Category> =
        categoriesResult(base, user, pass, request).items

    internal suspend fun categoriesResult(
        base: String,
        user: String,
        pass: String,
        request: CatalogRequest? = null,
        limit: Int = Int.MAX_VALUE
    ): XtreamListResult<Category> =
        catalogList(
            base,
            user,
            pass,
            CatalogKind.LIVE_CATEGORIES,
            request,
            ::parseCategory,
            limit
        )

    suspend fun vodCategories(base: String, user: String, pass: String): List<Category> =
        vodCategoriesResult(base, user, pass).items

    internal suspend fun vodCategoriesResult(
        base: String,
        user: String,
        pass: String,
        request: CatalogRequest? = null,
        limit: Int = Int.MAX_VALUE
    ): XtreamListResult<Category> =
        catalogList(
            base,
            user,
            pass,
            CatalogKind.VOD_CATEGORIES,
            request,
            ::parseCategory,
            limit
        )

    suspend fun seriesCategories(base: String, user: String, pass: String): List<Category> =
        seriesCategoriesResult(base, user, pass).items

    internal suspend fun seriesCategoriesResult(
        base: String,
        user: String,
        pass: String,
        request: CatalogRequest? = null,
        limit: Int = Int.MAX_VALUE
    ): XtreamListResult<Category> = catalogList(
        base,
        user,
        pass,
        CatalogKind.SERIES_CATEGORIES,
        request,
        ::parseCategory,
        limit
    )

    /**
     * Disk only, never the network. It runs on the caller's thread without cancellation checks and
     * returns null when CatalogDiskCache.read yields nothing.
     */
    internal fun cachedChannels(request: CatalogRequest, base: String): List<Channel>? =
        cachedCatalog(request, base, CatalogKind.LIVE, ::parseChannel)?.items

    internal fun cachedLiveCategories(request: CatalogRequest, base: String): List<Category>? =
        cachedCatalog(request, base, CatalogKind.LIVE_CATEGORIES, ::parseCategory)?.items

    /**
     * Parses the file chosen by request, base and kind through collectCatalog. A null result from
     * CatalogDiskCache.read is passed on to callers as "no cached list".
     */
    internal fun <T : Any> cachedCatalog(
        request: CatalogRequest,
        base: String,
        kind: CatalogKind,
        parse: (JsonReader) -> T?,
        limit: Int = Int.MAX_VALUE,
        accept: (T) -> Boolean = { true },
        checkActive: () -> Unit = {}
    ): XtreamListResult<T>? =
        CatalogDiskCache.read(CatalogDiskCache.file(request, base, kind)) { reader ->
            collectCatalog(reader, parse, limit, accept, checkActive)
        }

    /**
     * Searches only the disk file, with no limit, matching a case-insensitive substring of the
     * name. Example: needle "star" matches "Star Wars" and "Lone Star". An empty needle matches
     * every row.
     */
    internal suspend fun searchCatalog(
        request: CatalogRequest,
        base: String,
        kind: MediaKind,
        needle: String
    ): List<MediaItemX> = withContext(Dispatchers.IO) {
        // Any kind other than SERIES searches the VOD catalog.
        val catalogKind = if (kind == MediaKind.SERIES) CatalogKind.SERIES else CatalogKind.VOD
        val parse: (JsonReader) -> MediaItemX? = if (kind == MediaKind.SERIES)
            ::parseSeries else ::parseMovie
        cachedCatalog(
            request,
            base,
            catalogKind,
            parse,
            accept = { it.name.contains(needle, ignoreCase = true) },
            checkActive = { ensureActive() }
        )?.items.orEmpty()
    }

    // Búsqueda por títulos exactos: primero el archivo local y, si no existe, la red.
    internal suspend fun findByTitles(
        base: String,
        user: String,
        pass: String,
        request: CatalogRequest?,
        kind: MediaKind,
        keys: Set<String>
    ): List<MediaItemX> {
        // LIVE and an empty key set return at once without touching disk or network.
        if (keys.isEmpty() || kind == MediaKind.LIVE) return emptyList()
        val catalogKind = if (kind == MediaKind.SERIES) CatalogKind.SERIES else CatalogKind.VOD
        val parse: (JsonReader) -> MediaItemX? = if (kind == MediaKind.SERIES)
            ::parseSeries else ::parseMovie
        // Row names are normalized with Tmdb.titleKey before lookup, so keys must already be in
        // that normalized form.
        val accept: (MediaItemX) -> Boolean = { keys.contains(Tmdb.titleKey(it.name)) }
        val file = request?.let { CatalogDiskCache.file(it, base, catalogKind) }
        if (file != null && file.isFile) {
            // Captured so the row loop running on Default checks cancellation against the caller's
            // context.
            val callerContext = currentCoroutineContext()
            return withContext(Dispatchers.Default) {
                CatalogDiskCache.read(file) { reader ->
                    collectCatalog(reader, parse, MATCH_LIMIT, accept, { callerContext.ensureActive() }).items
                }.orEmpty()
            }
        }
        // Without the file, the network read applies the same filter and limit; with request null,
        // catalogList also skips the disk.
        return catalogList(base, user, pass, catalogKind, request, parse, MATCH_LIMIT, accept).items
    }

    /**
     * Consumes one object and skips unknown keys. A missing or blank stream_id returns null, so
     * collectCatalog drops the row. JsonReader.nextString also returns numbers as text, so 123
     * becomes "123".
     */
    internal fun parseChannel(reader: JsonReader): Channel? {
        var id = ""; var name = ""; var logo = ""; var cat = ""
        reader.beginObject()
        while (reader.hasNext()) when (reader.nextName()) {
            "stream_id" -> id = reader.stringValue(); "name" -> name = reader.stringValue()
            "stream_icon" -> logo = reader.stringValue(); "category_id" -> cat = reader.stringValue()
            else -> reader.skipValue()
        }
        reader.endObject()
        return id.ifBlank { null }?.let { Channel(it, name, logo, cat) }
    }

    internal fun parseCategory(reader: JsonReader): Category? {
        var id = ""; var name = ""
        reader.beginObject()
        while (reader.hasNext()) when (reader.nextName()) {
            "category_id" -> id = reader.stringValue(); "category_name" -> name = reader.stringValue()
            else -> reader.skipValue()
        }
        reader.endObject()
        return id.ifBlank { null }?.let { Category(it, name) }
    }

    /**
     * A JSON null becomes "". An object or array value makes nextString throw, which aborts the
     * whole catalog read.
     */
    private fun JsonReader.stringValue(): String =
        if (peek() == JsonToken.NULL) {
            nextNull()
            ""
        } else {
            nextString()
        }

    internal fun parseMovie(reader: JsonReader): MediaItemX? {
        var id = ""; var name = ""; var cover = ""; var cat = ""; var rating = ""; var year = ""
        // ext ends up "mp4" when container_extension is missing, null or blank.
        var ext = "mp4"
        reader.beginObject()
        while (reader.hasNext()) when (reader.nextName()) {
            "stream_id" -> id = reader.stringValue(); "name" -> name = reader.stringValue()
            "stream_icon" -> cover = reader.stringValue(); "category_id" -> cat = reader.stringValue()
            "rating" -> rating = reader.stringValue(); "year" -> year = reader.stringValue()
            "container_extension" -> ext = reader.stringValue().ifBlank { "mp4" }
            else -> reader.skipValue()
        }
        reader.endObject()
        return id.ifBlank { null }?.let {
            MediaItemX(
                id = it,
                name = name,
                image = cover,
                categoryId = cat,
                kind = MediaKind.MOVIE,
                ext = ext,
                rating = rating,
                year = year
            )
        }
    }

    internal fun parseSeries(reader: JsonReader): MediaItemX? {
        var id = ""; var name = ""; var cover = ""; var cat = ""; var rating = ""
        var plot = ""
        var year = ""
        var updated = 0L
        reader.beginObject()
        while (reader.hasNext()) when (reader.nextName()) {
            "series_id" -> id = reader.stringValue(); "name" -> name = reader.stringValue()
            "cover" -> cover = reader.stringValue(); "category_id" -> cat = reader.stringValue()
            "rating" -> rating = reader.stringValue()
            "plot" -> {
                // En modo de pocos recursos no se retiene la sinopsis.
                val text = reader.stringValue()
                // The value is always read, even when not kept, so the reader stays on the next
                // key.
                if (!PerformanceProfile.isLowResource()) plot = text
            }
            "year" -> year = reader.stringValue().take(4)
            // Algunos paneles publican la fecha como releaseDate/release_date; se toma solo el año.
            "releaseDate", "release_date" -> year = reader.stringValue().take(4)
            "last_modified" ->
                updated = reader.stringValue().trim().toLongOrNull() ?: 0L
            else -> reader.skipValue()
        }
        reader.endObject()
        return id.ifBlank { null }?.let {
            MediaItemX(
                id = it,
                name = name,
                image = cover,
                categoryId = cat,
                kind = MediaKind.SERIES,
                plot = plot,
                rating = rating,
                year = year,
                updated = updated
            )
        }
    }

    // Detalle bajo demanda de una película (get_vod_info).
    suspend fun vodInfo(base: String, user: String, pass: String, vodId: String): XtreamVodInfo? =
        withContext(Dispatchers.IO) {
            // vod_id is appended after the action; a failed request passes null to
            // XtreamVodInfo.parse.
            XtreamVodInfo.parse(get(api(base, user, pass, "get_vod_info") + "&vod_id=${enc(vodId)}"))
        }

    // Episodios de una serie (get_series_info), con el último resultado en memoria.
    suspend fun episodes(base: String, user: String, pass: String, seriesId: String): List<MediaItemX> =
        withContext(Dispatchers.IO) {
            val key = EpisodeKey(base, user, seriesId)
            // Only one series is remembered, so asking for another series replaces the snapshot.
            episodeLock.withLock {
                val generation = episodeGeneration.get()
                val snapshot = episodeSnapshot
                // Served only when server, user, series and generation all match.
                if (snapshot != null && snapshot.key == key && snapshot.generation == generation) {
                    snapshot.items
                } else {
                    val items = readEpisodes(base, user, pass, seriesId)
                    // Empty results are never stored, so a failed read is retried on the next
                    // call. The generation recheck stops a read that overlapped clearEpisodeCache
                    // from being stored.
                    if (items.isNotEmpty() && episodeGeneration.get() == generation) {
                        episodeSnapshot = EpisodeSnapshot(key, items, generation)
                    }
                    items
                }
            }
        }

    /**
     * Blocking and not guarded by episodeLock; it goes through get and so through PanelGuard.
     */
    internal fun readEpisodes(
        base: String,
        user: String,
        pass: String,
        seriesId: String
    ): List<MediaItemX> {
        val body = get(api(base, user, pass, "get_series_info") + "&series_id=${enc(seriesId)}") ?: return emptyList()
        return try {
            // episodes is an object keyed by season; when it is missing or not an object, the
            // result is an empty list.
            val episodes = JSONObject(body).optJSONObject("episodes") ?: return emptyList()
            buildList {
                val seasons = episodes.keys()
                while (seasons.hasNext()) {
                    val season = seasons.next()
                    val arr = episodes.optJSONArray(season) ?: continue
                    for (i in 0 until arr.length()) {
                        val ep = arr.optJSONObject(i) ?: continue
                        val info = ep.optJSONObject("info")
                        // Example: season "1", episode_num 3 and title "Pilot" give "T1 E3 ·
                        // Pilot".
                        val epName = "T$season E${ep.optString("episode_num")} · ${ep.optString("title")}"
                        add(
                            MediaItemX(
                                id = ep.optString("id"), name = epName,
                                image = info?.optString("movie_image").orEmpty(),
                                categoryId = seriesId, kind = MediaKind.SERIES,
                                ext = ep.optString("container_extension", "mp4"),
                                plot = info?.optString("plot").orEmpty()
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any parse failure gives an empty list, which episodes does not store.
            emptyList()
        }
    }

    fun vodUrl(base: String, user: String, pass: String, id: String, ext: String, kind: MediaKind): String {
        val type = if (kind == MediaKind.SERIES) "series" else "movie"
        return "$base/$type/${enc(user)}/${enc(pass)}/$id.${ext.ifBlank { "mp4" }}"
    }

    // Por defecto HLS (.m3u8).
    fun streamUrl(base: String, user: String, pass: String, streamId: String, ext: String = "m3u8"): String =
        "$base/live/${enc(user)}/${enc(pass)}/$streamId.$ext"
}
