package com.brabevex.player

import android.content.Context
import android.util.JsonReader
import android.util.JsonWriter
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.io.buffered
import kotlin.io.bufferedReader
import kotlin.io.resolve
import kotlin.io.use
import kotlin.io.walkTopDown
import kotlin.text.Charsets

internal object CatalogDiskCache {
    fun root(context: Context): File = context.filesDir.resolve("catalog-v1")

    fun cleanTemporary(context: Context) {
        val root = root(context)
        val stale = System.currentTimeMillis() - 60 * 60 * 1000L
        root.walkTopDown().maxDepth(3).filter {
            it.isFile && it.name.startsWith("catalog-") && it.name.endsWith(".tmp") &&
                it.lastModified() < stale
        }.forEach { it.delete() }
    }

    fun profile(context: Context, profileId: String): File =
        root(context).resolve(digest(profileId))

    fun file(request: CatalogRequest, base: String, kind: CatalogKind): File {
        val safeBase = base.trimEnd(*charArrayOf())
        return profile(request.context, request.profileId)
            .resolve("${kind.action}-${digest(safeBase)}.json.gz")
    }

    private fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "".format(it) }

    fun fresh(file: File, kind: CatalogKind): Boolean =
        CatalogTtl.isFresh(file.lastModified(), System.currentTimeMillis(), kind.live)

    fun <T> read(file: File, parse: (JsonReader) -> T?): T? = try {
        if (!file.isFile) null
        else GZIPInputStream(file.inputStream().buffered()).bufferedReader().use { JsonReader(it).use(parse) }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    class Write(target: File) {
        private val file: File = target
        private var temporary: File? = null
        private var writer: JsonWriter? = null

        init {
            runCatching {
                val parent = checkNotNull(target.parentFile)
                parent.mkdirs()
                temporary = File.createTempFile("catalog-", ".tmp", parent)
                JsonWriter(
                    GZIPOutputStream(temporary!!.outputStream().buffered())
                        .writer(Charsets.UTF_8)
                        .buffered(),
                ).also { writer = it }.beginArray()
            }.onFailure { discard() }
        }

        fun row(write: JsonWriter.() -> Unit) {
            val out = writer ?: return
            runCatching { out.write() }.onFailure { discard() }
        }

        fun publish(): Boolean {
            val out = writer ?: return false
            val source = temporary ?: return false
            return runCatching {
                out.endArray()
                out.close()
                writer = null
                // File.renameTo is the same rename(2) on a device, and also moves the file on a host JVM.
                check(source.renameTo(file))
                true
            }.getOrDefault(false)
        }

        fun discard() {
            runCatching { writer?.close() }
            writer = null
            temporary?.delete()
            temporary = null
        }
    }
}
