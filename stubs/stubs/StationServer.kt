package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.PI
import kotlin.math.sin
import org.w3c.dom.Element

/**
 * Stand-in for the app's station server, which can't be reached from here. Over HTTPS on this
 * machine it serves the channel list, each station's now-playing track (worked out from the clock
 * and the station's songs), a plain image per station (one solid colour) and a live WAV stream
 * generated on the fly (a tone per station). Stations and songs come from stubs/stations.xml; the
 * certificate is the keystore that tools/android.sh makes (system properties stub.keystore and
 * stub.password).
 */
class StationServer(val port: Int) {
    private class Song(val name: String, val artist: String)
    private class Station(val voice: String, val name: String, val tag: String, val color: Int, val songs: List<Song>)

    private val stations = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(File("stubs/stations.xml")).getElementsByTagName("station").let { list ->
            (0 until list.length).map { i ->
                val e = list.item(i) as Element
                val songs = e.getElementsByTagName("song")
                Station(e.getAttribute("voice"), e.getAttribute("name"), e.getAttribute("tag"),
                    e.getAttribute("color").toInt(16), (0 until songs.length).map {
                        val s = songs.item(it) as Element
                        Song(s.getAttribute("name"), s.getAttribute("artist"))
                    })
            }
        }
    private var server: HttpsServer? = null
    val url = "https://localhost:$port/"

    fun start() {
        val password = System.getProperty("stub.password").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stub.keystore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange ->
                try {
                    exchange.use { handle(it) }
                } catch (e: IOException) {
                    // The client went away, as a player does when it stops a stream.
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val station = stations.firstOrNull { path.substringAfterLast('/').substringBefore('.') == it.voice }
        when {
            path == "/channellist_radio.xml" -> send(exchange, "text/xml", channelList().toByteArray())
            station == null -> exchange.sendResponseHeaders(404, -1)
            path.startsWith("/nowplaying/") -> send(exchange, "text/xml", nowPlaying(station).toByteArray())
            path.startsWith("/img/") -> send(exchange, "image/png", image(station))
            path.startsWith("/stream/") -> stream(exchange, station)
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun channelList() = stations.joinToString("", "<Digital>", "</Digital>") {
        "<Channel><name>${it.name}</name><Feed>${url}stream/${it.voice}</Feed>" +
            "<nowplaying>${url.replace("https://", "http://")}nowplaying/${it.voice}.xml</nowplaying>" +
            "<img>${url}img/${it.voice}.png</img><voice>${it.voice}</voice><tag>${it.tag}</tag></Channel>"
    }

    private fun nowPlaying(station: Station): String {
        val song = station.songs[((System.currentTimeMillis() / SONG_MILLIS) % station.songs.size).toInt()]
        return "<track><name>${song.name}</name><artist>${song.artist}</artist>" +
            "<image>${url}img/${station.voice}.png</image></track>"
    }

    private fun image(station: Station): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(station.color)
            fillRect(0, 0, 64, 64)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * 16-bit mono PCM whose data chunk has no end, written until the player closes the connection.
     */
    private fun stream(exchange: HttpExchange, station: Station) {
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        exchange.sendResponseHeaders(200, 0)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(-1).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(Int.MAX_VALUE)
        val out = exchange.responseBody
        out.write(header.array())
        val pitch = 220.0 + stations.indexOf(station) * 55.0
        val second = ByteBuffer.allocate(RATE * 2).order(ByteOrder.LITTLE_ENDIAN)
        var sample = 0L
        while (true) {
            second.clear()
            repeat(RATE) {
                second.putShort((sin(2 * PI * pitch * sample++ / RATE) * 8000).toInt().toShort())
            }
            out.write(second.array())
            out.flush()
        }
    }

    companion object {
        private const val RATE = 8000
        private const val SONG_MILLIS = 3 * 60 * 1000L
    }
}
