/*
 * Stand-in for the account server: a small HTTPS server on this machine's loopback with the
 * self-signed certificate that the build makes (target/test-classes/account-server.p12), which
 * start also makes this run trust. It answers POST /v2/create, google, challenge, link, recover
 * and salt with a JSON object computed from the request body: the path, the account name "u" and
 * a SHA-256 digest of path and body. A body that is not a JSON object, or one without "u", gets a
 * 4xx status and {"error": ...}; any other path gets 404.
 */
package iq.horizon.mesh.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class AccountServerStub private constructor(private val server: HttpsServer) {
    /** The address to give the endpoint setting. */
    val endpoint get() = "https://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    companion object {
        private val paths = setOf("create", "google", "challenge", "link", "recover", "salt")

        private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }

        private fun answer(exchange: HttpExchange) {
            val path = exchange.requestURI.path.removePrefix("/v2/")
            val text = exchange.requestBody.use { String(it.readBytes()) }
            if (exchange.requestMethod != "POST" || path !in paths)
                return reply(exchange, 404, JSONObject().put("error", "not found"))
            val body = runCatching { JSONObject(text) }.getOrNull()
                ?: return reply(exchange, 400, JSONObject().put("error", "body is not a JSON object"))
            val user = body.optString("u")
            if (user.isEmpty()) return reply(exchange, 422, JSONObject().put("error", "u is required"))
            val digest = MessageDigest.getInstance("SHA-256").digest("$path:$text".toByteArray())
                .joinToString("") { "%02x".format(it) }
            reply(exchange, 200, JSONObject().put("path", path).put("u", user).put("digest", digest))
        }

        fun start(): AccountServerStub {
            val keys = KeyStore.getInstance("PKCS12")
            val password = "horizon".toCharArray()
            AccountServerStub::class.java.getResourceAsStream("/account-server.p12")!!.use { keys.load(it, password) }
            val ssl = SSLContext.getInstance("TLS")
            ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(KeyStore.getInstance("PKCS12").apply {
                    load(null, null); setCertificateEntry("server", keys.getCertificate("server"))
                }) }.trustManagers, null)
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.httpsConfigurator = HttpsConfigurator(ssl)
            server.createContext("/v2/") { exchange -> exchange.use { answer(it) } }
            server.start()
            return AccountServerStub(server)
        }
    }
}
