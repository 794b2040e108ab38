/*
 * Robolectric tests for XtreamApi's catalog handling. parsersReadPanelRows feeds fixed JSON
 * strings through collectCatalog with each row parser, and through XtreamVodInfo.parse, then
 * compares the results with the expected models. loadedCatalogIsWrittenToDiskAndSearched serves
 * the movie array from a local JDK HttpServer that counts its requests. It then checks that a load
 * writes a disk catalog, that searchCatalog answers from that catalog, and that a repeated load
 * makes no new request unless the request copy sets force.
 */
package com.brabevex.player

import android.util.JsonReader
import com.sun.net.httpserver.HttpServer
import java.io.StringReader
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The panel's catalog answers: parsed row by row, written to the disk catalog, read back by search. */
@RunWith(RobolectricTestRunner::class)
class XtreamCatalogTest {
    /**
     * The second of these three rows has an empty stream_id and is expected to be dropped, so
     * rowCount is 2; the third has null category_id and container_extension, which the movie
     * parser is expected to turn into "" and "mp4".
     */
    private val movies = """[
        {"num":1,"name":"The Matrix","stream_type":"movie","stream_id":101,"stream_icon":"http://img/m.jpg",
         "rating":"7.9","added":"1600000000","category_id":"5","category_ids":[5],"container_extension":"mkv","custom_sid":null},
        {"num":2,"name":"No id","stream_id":"","category_id":"5"},
        {"num":3,"name":"Matrix Reloaded","stream_id":102,"category_id":null,"container_extension":null}
    ]"""

    /**
     * Android's JsonReader can run here because the Robolectric runner supplies the framework
     * classes on the JVM.
     */
    private fun <T : Any> rows(json: String, parse: (JsonReader) -> T?) =
        XtreamApi.collectCatalog(JsonReader(StringReader(json)), parse, Int.MAX_VALUE, { true })

    @Test
    fun parsersReadPanelRows() {
        val vod = rows(movies, XtreamApi::parseMovie)
        assertEquals(2, vod.rowCount)
        assertEquals(MediaItemX("101", "The Matrix", "http://img/m.jpg", "5", MediaKind.MOVIE, "mkv", rating = "7.9"), vod.items[0])
        assertEquals("mp4", vod.items[1].ext)
        assertEquals("", vod.items[1].categoryId)

        val series = rows(
            """[{"num":1,"name":"Breaking Bad","series_id":7,"cover":"http://img/s.jpg","plot":"Chemistry","releaseDate":"2008-01-20",
               "last_modified":"1700000000","rating":"9.5","category_id":"3","backdrop_path":["http://img/b.jpg"]}]""",
            XtreamApi::parseSeries,
        ).items.single()
        // The expected year is the leading "2008" of releaseDate, and updated comes from the
        // last_modified string read as a Long.
        assertEquals(listOf("7", "2008", "Chemistry"), listOf(series.id, series.year, series.plot))
        assertEquals(1_700_000_000L, series.updated)

        val channel = rows(
            """[{"num":1,"name":"News","stream_type":"live","stream_id":11,"stream_icon":"http://img/n.png","epg_channel_id":"news","category_id":"2","tv_archive":0}]""",
            XtreamApi::parseChannel,
        ).items.single()
        assertEquals(Channel("11", "News", "http://img/n.png", "2"), channel)
        assertEquals(listOf(Category("2", "Noticias")), rows("""[{"category_id":"2","category_name":"Noticias","parent_id":0}]""", XtreamApi::parseCategory).items)
        // An empty array is expected to come back as unsuccessful rather than as an empty success.
        assertFalse(rows("[]", XtreamApi::parseCategory).successful)

        val info = XtreamVodInfo.parse(
            """{"info":{"plot":"null","backdrop_path":["http://img/b.jpg"],"rating":"7.9","releasedate":"1999-03-31",
               "genre":"Action","duration":"02:16:00","tmdb_id":"603"},"movie_data":{"stream_id":101}}""",
        )
        // The string "null" in plot is expected to come back as "", the release date as its year
        // alone, and tmdb_id "603" as the number 603.
        assertEquals(XtreamVodInfo("", "http://img/b.jpg", "7.9", "1999", "Action", "02:16:00", 603), info)
        assertNull(XtreamVodInfo.parse("{}"))
        assertNull(XtreamVodInfo.parse(null))
    }

    @Test
    fun loadedCatalogIsWrittenToDiskAndSearched() {
        val asked = AtomicInteger()
        // Port 0 lets the system pick a free port, which is read back from server.address below;
        // the handler counts each request in asked and always returns the movie array.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/player_api.php") { exchange ->
            asked.incrementAndGet()
            val body = movies.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val request = CatalogRequest(RuntimeEnvironment.getApplication(), "p1")
            runBlocking {
                assertEquals(listOf("101", "102"), XtreamApi.moviesResult(base, "u", "p", request).items.map { it.id })
                val found = XtreamApi.searchCatalog(request, base, MediaKind.MOVIE, "reloaded")
                assertEquals(listOf("102"), found.map { it.id })
                assertEquals(rows(movies, XtreamApi::parseMovie).items, XtreamApi.searchCatalog(request, base, MediaKind.MOVIE, ""))
                // A fresh disk catalog answers the next load; a forced one asks the panel again.
                XtreamApi.moviesResult(base, "u", "p", request)
                // The count is still 1: the two searches and the second load all ran without
                // reaching the server.
                assertEquals(1, asked.get())
                XtreamApi.moviesResult(base, "u", "p", request.copy(force = true))
                assertEquals(2, asked.get())
            }
            assertTrue(CatalogDiskCache.file(request, base, CatalogKind.VOD).isFile)
        } finally {
            server.stop(0)
        }
    }
}
