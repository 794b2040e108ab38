/*
 * Reads a JSON manifest from a fixed origin and turns it into an Update only when the channel,
 * hash format, version and exact download URL all match. It then downloads that apk into the app
 * cache and opens the system installer. check produces the Update, and download relies on it for
 * the URL, the expected versionCode and the SHA-256. install takes the FileProvider uri that
 * download returns. Network and parse failures become null, so callers simply keep the current
 * app.
 */
package com.brabevex.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Canal esperado no manifesto de atualização. */
const val UPDATE_CHANNEL = "novera"

/** Origem do manifesto e dos downloads de atualização. */
const val UPDATE_ORIGIN = "https://updates.example"

const val UPDATE_FILE = "noveraapp.apk"

/**
 * Auto-update:
 *  - check no manifesto da origem fixa (canal, SHA-256 e URL do apk conferidos)
 *  - download do .apk comum (HTTP 200, sem seguir redirecionamentos)
 *  - SHA-256 validado, metadados do pacote conferidos, build -reseller rejeitada
 */
object Updater {

    private const val MANIFEST_URL = "$UPDATE_ORIGIN/api/app-latest"

    private const val TIMEOUT_MS = 10_000

    /**
     * Consulta o manifesto de atualização. null = seguir no app atual (rede
     * ruim, manifesto malformado, canal, SHA, versão ou URL inesperados).
     */
    suspend fun check(): Update? = withContext(Dispatchers.IO) {
        // runCatching turns timeouts, HTTP error responses (thrown by inputStream) and JSON parse
        // errors into null through getOrNull.
        runCatching {
            // Cache-buster: sem ele, uma resposta em cache pode adiar a atualização.
            val conn = URL("$MANIFEST_URL?t=" + System.currentTimeMillis()).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.useCaches = false
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.inputStream.use { stream ->
                val json = stream.bufferedReader().readText()
                val obj = JSONObject(json)
                if (obj.optString("channel") != UPDATE_CHANNEL) return@use null
                // versionCode must be a whole number in Int range: 120.5 or 4294967416 would be cut to 120.
                if (obj.optInt("versionCode").toDouble() != obj.optDouble("versionCode")) return@use null
                // SHA-256 em hex minúsculo, 64 dígitos.
                val sha = obj.optString("sha256")
                // The hash must be lowercase hex because valid compares it to its own lowercase
                // hex digest with plain string equality.
                if (!sha.matches(Regex("[0-9a-f]{64}"))) return@use null
                val latest = obj.optInt("versionCode", 0)
                // Só oferece versionCode acima de 110.
                if (latest <= 110) return@use null
                val url = obj.optString("url")
                // The URL must equal the one rebuilt from the constants and this versionCode. For
                // example, versionCode 120 requires exactly
                // UPDATE_ORIGIN/downloads/noveraapp.apk?v=120, and any other host, path or query
                // is refused.
                if (url != "$UPDATE_ORIGIN/downloads/$UPDATE_FILE?v=$latest") return@use null
                Update(
                    versionCode = latest,
                    versionName = obj.optString("versionName"),
                    url = url,
                    changelog = obj.optString("changelog"),
                    sha256 = sha,
                )
            }
        }.getOrNull()
    }

    /**
     * Baixa o .apk pro cache do app e devolve o FileProvider uri (null em falha).
     * HTTP 200, Content-Length conferido, gravação em .part e depois renomeada,
     * reuso do cache só com pacote válido, SHA-256 validado.
     */
    suspend fun download(ctx: Context, update: Update): Uri? = withContext(Dispatchers.IO) {
        runCatching {
            val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
            val apk = File(dir, "novera-${update.versionCode}.apk")
            // A cached file from an earlier run is reused only if it still matches this manifest's
            // versionCode and hash. Otherwise it is deleted and downloaded again.
            if (apk.exists() && !valid(ctx, apk, update)) apk.delete()
            if (!apk.exists() || apk.length() == 0L) {
                // Writing to a .part file first keeps a half-written download out from under the
                // final name that the reuse check looks at.
                val tmp = File(dir, "novera-${update.versionCode}.apk.part")
                tmp.delete()
                val conn = URL(update.url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                // Redirects are not followed, so a 3xx response fails the HTTP_OK check and the
                // result is null.
                conn.instanceFollowRedirects = false
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    conn.disconnect(); return@runCatching null
                }
                // A missing or unparsable Content-Length becomes -1, which skips the length
                // comparison. The file must still be non-empty and pass valid.
                val expectedLen = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                conn.inputStream.use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
                conn.disconnect()
                if (tmp.length() == 0L || (expectedLen > 0L && tmp.length() != expectedLen)
                    || !valid(ctx, tmp, update)
                ) {
                    tmp.delete(); return@runCatching null
                }
                // If the rename fails, the file is copied over instead and the .part file is
                // removed.
                if (!tmp.renameTo(apk)) { tmp.copyTo(apk, overwrite = true); tmp.delete() }
            }
            // If no FileProvider with this authority covers the updates folder, getUriForFile
            // throws and the result is null.
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", apk)
        }.getOrNull()
    }

    /** Hash + metadados do pacote — válido só quando bate com o check de agora. */
    private fun valid(ctx: Context, apk: File, update: Update): Boolean {
        val code = apkVersion(ctx, apk)
        // The package and version are checked before hashing, so a wrong archive is rejected
        // without reading the whole file.
        if (code == null || code != update.versionCode.toLong()) return false
        val md = MessageDigest.getInstance("SHA-256")
        BufferedInputStream(FileInputStream(apk)).use { inp ->
            val buf = ByteArray(32 * 1024)
            while (true) {
                // The file is read in 32 KiB chunks, so even a large apk is hashed without loading
                // it all into memory.
                val n = inp.read(buf); if (n < 0) break; md.update(buf, 0, n)
            }
        }
        // Each byte is formatted as two lowercase hex digits, giving 64 characters for the 32-byte
        // digest, the same form that check requires.
        val hex = md.digest().joinToString("") { "%02x".format(it) }
        return hex == update.sha256
    }

    /** versionCode de um .apk local, ou null se o pacote não é este app, é build -reseller ou não pôde ser lido. */
    private fun apkVersion(ctx: Context, apk: File): Long? {
        return runCatching {
            val pm = ctx.packageManager
            // A null result means the archive could not be parsed as a package.
            val pi = pm.getPackageArchiveInfo(apk.path, 0) ?: return@runCatching null
            if (pi.packageName != ctx.packageName) return@runCatching null
            // Builds -reseller são rejeitadas.
            if ((pi.versionName ?: "").endsWith("-reseller")) return@runCatching null
            // On API 28 and above, longVersionCode is used, which also carries versionCodeMajor.
            // Older versions fall back to the int versionCode.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) pi.longVersionCode
            else @Suppress("DEPRECATION") pi.versionCode.toLong()
        }.getOrNull()
    }

    /**
     * On failure a toast is shown and the failure is returned, while UpdateFlow ignores the
     * Result.
     */
    fun install(ctx: Context, uri: Uri): Result<Unit> {
        return runCatching {
            // NEW_TASK allows starting from a non-activity context, and the read grant lets the
            // installer open the content uri.
            ctx.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }.onFailure { Toast.makeText(ctx, R.string.update_failed, Toast.LENGTH_LONG).show() }
    }
}
