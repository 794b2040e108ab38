/*
 * Throttles and blocks outgoing requests per host for the whole process, keyed by the lowercase
 * host taken from each URL. Callers go through acquire or acquireBlocking, which loop on reserve.
 * reserve refuses a host whose cooldown end is still ahead; otherwise it applies the burst window
 * and minimum gap and records the request. markBlocked and noteTimeout feed failures back in, and
 * every map is read or written only while holding lock. After init, block end times are mirrored
 * to SharedPreferences, and a default-network callback wipes the state when the network id
 * changes.
 */
package com.brabevex.player

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import java.net.URI
import kotlinx.coroutines.delay

/**
 * Seguro global de proveedores Xtream, por host y compartido por todo el proceso.
 *
 * Reglas del guard:
 *  - cooldown 3 min tras [markBlocked], o 2 min si el motivo es "timeout";
 *    un cooldown existente nunca se acorta;
 *  - dos timeouts del mismo host en menos de 2 min → evento "panel_slow" en diag;
 *  - ráfaga máxima: 7 peticiones por ventana de 30 s por host, con 800 ms
 *    mínimos entre peticiones;
 *  - PERSISTENTE: los bloqueos sobreviven al reinicio (tras [init]);
 *  - RADAR: un cambio real de red borra todos los bloqueos, timeouts y ráfagas.
 */
object PanelGuard {
    private const val MAX_IN_WINDOW = 7
    private const val WINDOW_MS = 30_000L
    private const val MIN_GAP_MS = 800L
    const val COOLDOWN_MS = 180_000L
    private const val TIMEOUT_COOLDOWN_MS = 120_000L

    /**
     * Guards every map plus lastNetwork and prefs; callers must hold it before touching any of
     * them.
     */
    private val lock = Any()
    /**
     * Per-host timestamps of accepted requests, oldest first. reserve trims entries older than
     * WINDOW_MS before counting.
     */
    private val recent = HashMap<String, ArrayDeque<Long>>()
    /**
     * Host to absolute end of cooldown in epoch millis. An entry that has passed is only removed
     * lazily by isBlocked or reserve.
     */
    private val blockedUntil = HashMap<String, Long>()
    private val hardBlocked = HashSet<String>() // bloqueos por respuesta HTTP ("http=...")
    /**
     * Clock source read under lock everywhere, so replacing it shifts all cooldown and window
     * arithmetic together.
     */
    internal var now: () -> Long = { System.currentTimeMillis() }

    // Último timeout por host: dos dentro de 2 min = panel lento.
    private val lastTimeout = HashMap<String, Long>()

    // Última red vista por el radar; persistencia
    // (host → finMs) para sobrevivir al reinicio.
    private var lastNetwork: String? = null
    /**
     * Stays null until init runs, so every persistence call uses ?. and is skipped for a purely
     * in-memory guard.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Carga los baneos persistidos + registra el radar de cambio de red. Sin
     * init el guard es puramente en memoria.
     */
    fun init(ctx: Context) {
        val p = ctx.applicationContext
            .getSharedPreferences("m327_panel_guard", android.content.Context.MODE_PRIVATE)
        // The snapshot is read outside the lock. Entries that are not Long, or that have already
        // expired, are deleted from disk rather than loaded.
        val snapshot = p.all
        synchronized(lock) {
            // synchronized is inline, so this return leaves init itself, and a second call never
            // registers a second network callback.
            if (prefs != null) return // ya iniciado: el radar es único
            val nowTs = now()
            val ed = p.edit()
            for ((host, raw) in snapshot) {
                val fin = raw as? Long
                if (fin == null || fin <= nowTs) {
                    ed.remove(host)
                    continue
                }
                // El persistido manda (nunca acortar un baneo en memoria).
                blockedUntil[host] = maxOf(blockedUntil[host] ?: 0L, fin)
            }
            prefs = p
            ed.apply()
        }
        watchNetwork(ctx.applicationContext)
    }

    private fun watchNetwork(ctx: Context) {
        // registerDefaultNetworkCallback needs API 24. On older devices, or if registration throws
        // inside runCatching, the network radar is silently absent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The Network's toString is the identity compared in networkChanged; a repeat
                    // announcement of the same id is ignored.
                    networkChanged(network.toString())
                }
            })
        }
    }

    /**
     * Cambio REAL de red (id del Network anterior ≠ el nuevo). Sin cambio real no
     * pasa nada (misma red re-anunciada por el SO).
     * Si había bloqueos o timeouts registrados, se borran TODOS (bloqueos,
     * bloqueos HTTP, timeouts y ráfagas), también los persistidos.
     */
    internal fun networkChanged(id: String) {
        val reset = synchronized(lock) {
            val prev = lastNetwork
            lastNetwork = id
            // The first callback only records the id. A switch with no blocks and no timeouts
            // recorded also changes nothing, so burst history survives it.
            if (prev == null || prev == id ||
                (blockedUntil.isEmpty() && lastTimeout.isEmpty())
            ) {
                return@synchronized false
            }
            val released = blockedUntil.keys.toList()
            blockedUntil.clear()
            hardBlocked.clear()
            lastTimeout.clear()
            recent.clear() // ráfaga fresca
            prefs?.edit()?.let { ed ->
                for (h in released) ed.remove(h)
                ed.apply()
            }
            // The diag flag depends only on released blocks: a reset that cleared just timeouts
            // still wipes everything but emits no event.
            released.isNotEmpty()
        }
        // Diag SOLO si había bloqueos que liberar.
        if (reset) Diag.event("panel_cooldown_reset", "reason=network_changed")
    }

    /**
     * Unparseable URLs or URLs without a host give an empty string. markBlocked and noteTimeout
     * ignore that value, and reserve lets it through unthrottled.
     */
    fun hostOf(url: String): String =
        runCatching { URI(url).host }.getOrNull()?.lowercase().orEmpty()

    /** true si el host está bloqueado y el bloqueo vino de una respuesta HTTP ("http=..."). */
    fun isHardBlocked(url: String): Boolean =
        isBlocked(url) && synchronized(lock) { hardBlocked.contains(hostOf(url)) }

    /**
     * Reading the block status can mutate state, because an expired entry is cleared here together
     * with its persisted copy.
     */
    fun isBlocked(url: String): Boolean = synchronized(lock) {
        val host = hostOf(url)
        val until = blockedUntil[host] ?: return@synchronized false
        if (now() < until) return@synchronized true
        clearBlock(host) // cooldown ya cumplido: vuelve solo de forma limpia
        false
    }

    /** Bloquea el host durante el cooldown; el diag solo se emite si el host estaba libre. */
    fun markBlocked(url: String, reason: String) {
        val host = hostOf(url)
        if (host.isEmpty()) return
        val changed = synchronized(lock) {
            val nowTs = now()
            // The hard flag is added even when an existing longer cooldown is kept, and it is
            // dropped only by clearBlock or a network reset.
            if (reason.startsWith("http=")) hardBlocked.add(host)
            val prev = blockedUntil[host] ?: 0L
            val cooldown = if (reason == "timeout") TIMEOUT_COOLDOWN_MS else COOLDOWN_MS
            // No-shortening: un timeout tras un bloqueo de 3 min NUNCA lo acorta.
            val until = maxOf(prev, nowTs + cooldown)
            if (until > prev) {
                blockedUntil[host] = until
                prefs?.edit()?.putLong(host, until)?.apply() // persiste: el baneo sobrevive al reinicio
            }
            // Reports a transition only when the host was free before, so repeated failures during
            // one cooldown produce a single panel_cooldown event.
            prev <= nowTs // antes libre → true (transición / primer bloqueo)
        }
        if (changed) Diag.event("panel_cooldown", "host=$host reason=$reason")
    }

    /** Quita el bloqueo del host (memoria y persistencia). Se llama con [lock] tomado. */
    private fun clearBlock(host: String) {
        blockedUntil.remove(host)
        hardBlocked.remove(host)
        prefs?.edit()?.remove(host)?.apply()
    }

    /**
     * Registra un timeout del host. Un timeout aislado no hace nada más; dos
     * dentro de 2 min se anotan en diag como "panel_slow".
     */
    fun noteTimeout(url: String) {
        val host = hostOf(url)
        if (host.isEmpty()) return
        val slow = synchronized(lock) {
            val nowTs = now()
            val prev = lastTimeout[host]
            lastTimeout[host] = nowTs
            // Only the newest timeout is kept. Timeouts at 0 s, 90 s and 200 s flag the second (90
            // s gap) but not the third (110 s after 90 s is still under 120 s, so it is flagged
            // too); gaps of 120 s or more never are.
            prev != null && nowTs - prev < TIMEOUT_COOLDOWN_MS
        }
        if (slow) Diag.event("panel_slow", "host=$host")
    }

    /**
     * Reserva una petición contra la ventana. Devuelve 0 si puede salir YA,
     * -1 si el host está en cooldown, o los ms que toca esperar.
     */
    internal fun reserve(url: String): Long = synchronized(lock) {
        val host = hostOf(url)
        if (host.isEmpty()) return@synchronized 0L
        val nowTs = now()
        val until = blockedUntil[host]
        if (until != null) {
            if (nowTs < until) return@synchronized -1L
            clearBlock(host) // caducado desde antes
        }
        val q = recent.getOrPut(host) { ArrayDeque() }
        // Entries exactly WINDOW_MS old are dropped, so the window is half-open.
        while (q.isNotEmpty() && nowTs - q.first() >= WINDOW_MS) q.removeFirst()
        var wait = 0L
        // Example: seven entries, the oldest at t=0 and the newest at 9 500, with now at 10 000.
        // The window wait is 20 000 and the gap wait is 300, so 20 000 is returned and nothing is
        // recorded.
        if (q.size >= MAX_IN_WINDOW) wait = maxOf(wait, q.first() + WINDOW_MS - nowTs)
        if (q.isNotEmpty()) wait = maxOf(wait, q.last() + MIN_GAP_MS - nowTs)
        if (wait <= 0) {
            // A slot is consumed only when the caller may send now; a positive wait must be
            // followed by another reserve call.
            q.addLast(nowTs)
            0L
        } else wait
    }

    /** Versión suspendente: espera por tramos de hasta 5 s sin bloquear el hilo. */
    suspend fun acquire(url: String): Boolean {
        while (true) {
            when (val wait = reserve(url)) {
                -1L -> return false
                0L -> return true
                else -> delay(wait.coerceAtMost(5_000L))
            }
        }
    }

    /** Versión bloqueante: duerme el hilo por tramos de hasta 5 s. */
    fun acquireBlocking(url: String): Boolean {
        while (true) {
            when (val wait = reserve(url)) {
                -1L -> return false
                0L -> return true
                else -> Thread.sleep(wait.coerceAtMost(5_000L))
            }
        }
    }

    /**
     * Clears memory only: prefs, the persisted bans and the registered network callback stay as
     * they are.
     */
    internal fun reset() {
        synchronized(lock) {
            recent.clear()
            blockedUntil.clear()
            hardBlocked.clear()
            lastTimeout.clear()
            lastNetwork = null
        }
    }
}
