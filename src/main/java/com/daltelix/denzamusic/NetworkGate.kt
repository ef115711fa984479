/*
 * Sends metadata GET requests through OkHttp, allowing HTTPS only and only approved hosts plus any
 * archive.org subdomain. A caller takes token() first and passes it to get. get registers the call
 * under the lock so setEnabled can cancel it, and it checks the token again after reading the
 * body. The network interceptor runs on each network request, so redirects are checked as well.
 */
package com.daltelix.denzamusic

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Gate for metadata network access.
 *
 * Disabling bumps a generation and cancels every active call under the same monitor; requests
 * carrying an older generation token are refused.
 */
class NetworkGate(initiallyEnabled: Boolean) {
    private val lock = Any()
    @Volatile
    var enabled: Boolean = initiallyEnabled
        private set
    @Volatile
    private var generation = 0L
    /**
     * Maps each in-flight call to its group label; it is only read or changed while holding lock.
     */
    private val active = HashMap<Call, String>()
    private val allowedHosts = setOf(
        "lrclib.net", "lyrics.kugou.com", "songsearch.kugou.com", "music.163.com",
        "c.y.qq.com", "musicbrainz.org", "coverartarchive.org", "archive.org", "zh.wikipedia.org", "en.wikipedia.org"
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .addNetworkInterceptor(Interceptor { chain ->
            val url = chain.request().url
            if (url.scheme != "https" || !(url.host in allowedHosts || url.host.endsWith(".archive.org")))
                throw IOException("拒绝未批准的资料来源")
            synchronized(lock) { if (!enabled) throw IOException("网络已关闭") }
            chain.proceed(chain.request())
        })
        .build()

    fun token(): Long = synchronized(lock) { generation }
    /**
     * Reads the volatile fields without the lock; ifCurrent and get call it while holding the
     * lock.
     */
    fun valid(token: Long): Boolean = enabled && token == generation

    fun setEnabled(value: Boolean) = synchronized(lock) {
        enabled = value
        // The generation also increases when enabling, so a token taken before any switch stops
        // being valid.
        generation++
        active.keys.forEach(Call::cancel)
        active.clear()
    }

    /** Checks generation and runs the action under the same monitor used by [setEnabled]. */
    fun <T> ifCurrent(token: Long, action: () -> T): T? = synchronized(lock) {
        if (valid(token)) action() else null
    }

    /** Cancels only in-flight calls submitted for [group]; the network remains enabled. */
    fun cancelGroup(group: String) = synchronized(lock) {
        // Cancelled calls stay in active until their own get removes them in its finally block.
        active.filterValues { it == group }.keys.forEach(Call::cancel)
    }

    /** Executes only while [token] still matches the current enabled generation. */
    fun get(url: String, token: Long, limit: Int, group: String = ""): ByteArray {
        val httpUrl = url.toHttpUrl()
        val request = Request.Builder().url(httpUrl)
            .header("User-Agent", "DenzaMusic/0.5.0 (personal local-player metadata)")
            .header("Accept", "application/json, image/*;q=0.8")
            .apply {
                // These extra headers are added only for this host.
                if (httpUrl.host == "c.y.qq.com") {
                    header("Referer", "https://y.qq.com/")
                    header("Origin", "https://y.qq.com")
                }
            }
            .get().build()
        val call = synchronized(lock) {
            // The check and the registration share one lock hold, so setEnabled cannot run between
            // them and miss this call.
            if (!valid(token)) throw IOException("网络已关闭")
            client.newCall(request).also { active[it] = group }
        }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("资料源HTTP ${response.code}")
                val body = response.body ?: throw IOException("资料为空")
                // A length of -1, meaning unknown, passes this check; the read itself goes through
                // readBounded with the same limit.
                if (body.contentLength() > limit) throw IOException("资料过大")
                // If the network was switched off or toggled during the download, the body is
                // thrown away.
                return body.byteStream().use { it.readBounded(limit) }.also { if (!valid(token)) throw IOException("请求已取消") }
            }
        } finally { synchronized(lock) { active.remove(call) } }
    }
}
