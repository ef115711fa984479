// Stand-in for the public web services the app calls (LRCLIB, MusicBrainz, Cover Art Archive with
// its archive.org images, Wikipedia), for tests and the start only. It is an HTTPS server on
// 127.0.0.1:443 that answers each request from the few songs in stubs/host/standin-songs.json.
// The JVM reaches it under the real names through -Djdk.net.hosts.file and trusts its keytool
// certificate through -Djavax.net.ssl.trustStore.
package com.daltelix.denzamusic.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    private var songs = emptyList<JSONObject>()

    fun start(): Unit = synchronized(System.getProperties()) {
        // System properties are shared by every class loader in the JVM, so a second Robolectric
        // sandbox does not bind the port again.
        if (System.getProperty("standin.server") != null) return
        // The trust store is target/standin.p12; the data file is in stubs/host beside target.
        val keys = File(System.getProperty("javax.net.ssl.trustStore")).absoluteFile
        val data = JSONArray(File(keys.parentFile.parentFile, "stubs/host/standin-songs.json").readText())
        songs = (0 until data.length()).map(data::getJSONObject)
        val password = "standin".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        // The dispatcher thread inherits the daemon flag of the thread that starts the server.
        thread(isDaemon = true) { server.start() }.join()
        System.setProperty("standin.server", "127.0.0.1:443")
    }

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body: Any? = when {
            host == "lrclib.net" && path == "/api/search" -> lrclib(query["track_name"].orEmpty(), query["artist_name"].orEmpty())
            host == "musicbrainz.org" && path == "/ws/2/recording/" -> musicBrainz(query["query"].orEmpty())
            host == "coverartarchive.org" && path.startsWith("/release/") -> coverArt(path.removePrefix("/release/"))
            host == "archive.org" -> Regex("/download/mbid-([0-9a-f-]{36})/.+").matchEntire(path)
                ?.let { match -> songs.firstOrNull { it.getString("releaseId") == match.groupValues[1] } }
                ?.let { png(it.getString("cover")) }
            host.endsWith(".wikipedia.org") && path.startsWith("/api/rest_v1/page/summary/") ->
                summary(host, exchange.requestURI.rawPath.substringAfterLast('/'), path.substringAfterLast('/'))
            else -> null
        }
        if (body == null) return exchange.sendResponseHeaders(404, -1)
        val bytes = body as? ByteArray ?: body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", if (body is ByteArray) "image/png" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Compares names without case, spaces or punctuation; a blank wanted value matches all. */
    private fun same(value: String, wanted: String) = wanted.isBlank() || key(value) == key(wanted)
    private fun key(s: String) = s.lowercase().filter(Char::isLetterOrDigit)

    private fun find(title: String, artist: String, album: String = "") = songs.filter {
        title.isNotBlank() && same(it.getString("title"), title) && same(it.getString("artist"), artist) && same(it.getString("album"), album)
    }

    private fun lrclib(title: String, artist: String) = JSONArray(find(title, artist).map {
        JSONObject().put("id", songs.indexOf(it) + 1).put("trackName", it.getString("title"))
            .put("artistName", it.getString("artist")).put("albumName", it.getString("album"))
            .put("duration", it.getInt("duration")).put("syncedLyrics", it.getString("lyrics"))
            .put("plainLyrics", it.getString("lyrics").replace(Regex("\\[[^]]*]"), ""))
    })

    // Reads the quoted recording, artist and release fields of the Lucene-style query.
    private fun musicBrainz(query: String): JSONObject {
        val fields = Regex("(\\w+):\"([^\"]*)\"").findAll(query).associate { it.groupValues[1] to it.groupValues[2] }
        return JSONObject().put("recordings", JSONArray(find(fields["recording"].orEmpty(), fields["artist"].orEmpty(), fields["release"].orEmpty()).map {
            JSONObject().put("id", it.getString("recordingId")).put("title", it.getString("title")).put("score", 100)
                .put("length", it.getInt("duration") * 1000)
                .put("artist-credit", JSONArray().put(JSONObject().put("name", it.getString("artist"))))
                .put("releases", JSONArray().put(JSONObject().put("id", it.getString("releaseId")).put("title", it.getString("album"))))
        }))
    }

    private fun coverArt(release: String) = songs.firstOrNull { it.getString("releaseId") == release }?.let {
        val image = "https://archive.org/download/mbid-$release/mbid-$release"
        JSONObject().put("images", JSONArray().put(JSONObject().put("front", true).put("image", "$image.png")
            .put("thumbnails", JSONObject().put("500", "$image-500.png"))))
    }

    private fun summary(host: String, rawName: String, name: String) = songs.firstOrNull { name.isNotBlank() && same(it.getString("artist"), name) }?.let {
        JSONObject().put("type", "standard").put("title", it.getString("artist"))
            .put("description", it.getString("artistDescription")).put("extract", it.getString("artistExtract"))
            .put("content_urls", JSONObject().put("desktop", JSONObject().put("page", "https://$host/wiki/$rawName")))
    }

    /** A small plain cover in the song's colour. */
    private fun png(colour: String): ByteArray {
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 16, 16, IntArray(256) { colour.removePrefix("#").toInt(16) }, 0, 16)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
