// Stand-in for the app's backend, which cannot be had here: a small working server on loopback,
// written from the app's API client and models. It creates users, issues and refreshes tokens
// that expire, serves labels from labels.json and their videos, answers the status document, and
// answers 204 to the app's internet probe (reached through http.proxyHost/http.proxyPort).
// Settings (system properties, read on each request): backend.port, backend.client,
// backend.status.client, backend.accessTokenSeconds, backend.refreshTokenSeconds,
// backend.status.SmartLabels and backend.status.YankeeCandleVideoLabels ("status" or
// "status/reason", default "online").
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BackendServer private constructor(private val server: HttpServer) {

    private class Account(val password: String, val json: JsonObject)
    private class Grant(val username: String, val expiresAt: Long) {
        val expired get() = System.currentTimeMillis() >= expiresAt
    }

    private val gson = Gson()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val accessTokens = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val labels = JsonParser.parseReader(InputStreamReader(resource("labels.json")!!)).asJsonArray
        .associateBy { it.asJsonObject["_id"].asString }

    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val post = exchange.requestMethod == "POST"
        val (code, body) = when {
            path == "/generate_204" -> 204 to null
            path == "/users" && post -> createUser(exchange)
            path == "/oauth/token" && post -> issueTokens(exchange)
            path.startsWith("/labels/") -> label(exchange, path.removePrefix("/labels/"))
            path.startsWith("/videos/") -> return video(exchange, path.removePrefix("/videos/"))
            path == "/status" -> status(exchange)
            else -> 404 to error("not found")
        }
        println("backend: ${exchange.requestMethod} $path -> $code")
        val bytes = body?.let { gson.toJson(it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    private fun createUser(exchange: HttpExchange): Pair<Int, JsonObject> {
        if (!clientAuthorized(exchange, "backend.client", CLIENT)) return 401 to error("invalid client")
        val request = readJson(exchange)
        val username = request.string("username")
        val password = request.string("password")
        if (username.isNullOrBlank() || password.isNullOrBlank()) return 400 to error("username and password required")
        val now = Date().toInstant().toString()
        val user = JsonObject().apply {
            addProperty("_id", UUID.randomUUID().toString())
            addProperty("username", username)
            addProperty("firstName", request.string("firstName"))
            addProperty("lastName", request.string("lastName"))
            addProperty("status", "active")
            add("roles", JsonArray().apply { add("user") })
            add("metaTags", JsonArray())
            addProperty("createdAt", now)
            addProperty("modifiedAt", now)
        }
        if (accounts.putIfAbsent(username, Account(password, user)) != null) return 409 to error("username taken")
        return 201 to user
    }

    private fun issueTokens(exchange: HttpExchange): Pair<Int, JsonObject> {
        if (!clientAuthorized(exchange, "backend.client", CLIENT)) return 401 to error("invalid client")
        val request = readJson(exchange)
        val username = when (request.string("grant_type")) {
            "password" -> request.string("username")
                ?.takeIf { accounts[it]?.password == request.string("password") }
            "refresh_token" -> refreshTokens.remove(request.string("refresh_token") ?: "")
                ?.takeIf { !it.expired }?.username
            else -> return 400 to error("unsupported grant type")
        } ?: return 401 to error("invalid grant")
        val accessSeconds = seconds("backend.accessTokenSeconds", 3600)
        return 200 to JsonObject().apply {
            addProperty("accessToken", newToken(accessTokens, username, accessSeconds))
            addProperty("tokenType", "Bearer")
            addProperty("refreshToken", newToken(refreshTokens, username, seconds("backend.refreshTokenSeconds", 86400)))
            addProperty("expiresIn", accessSeconds)
        }
    }

    private fun label(exchange: HttpExchange, id: String): Pair<Int, JsonObject> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (accessTokens[token ?: ""]?.expired != false) return 401 to error("invalid token")
        val label = labels[id]?.deepCopy()?.asJsonObject ?: return 404 to error("unknown label")
        label.addProperty("videoUrl", baseUrl + "videos/" + label.remove("video").asString)
        return 200 to label
    }

    private fun video(exchange: HttpExchange, name: String) {
        val bytes = resource("videos/$name")?.readBytes()
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", "video/mp4")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun status(exchange: HttpExchange): Pair<Int, JsonObject> {
        if (!clientAuthorized(exchange, "backend.status.client", STATUS_CLIENT)) return 401 to error("invalid client")
        val services = JsonObject()
        for (service in listOf("SmartLabels", "YankeeCandleVideoLabels")) {
            val setting = System.getProperty("backend.status.$service", "online").split("/")
            services.add(service, JsonObject().apply {
                addProperty("status", setting[0])
                addProperty("reason", setting.getOrNull(1))
            })
        }
        return 200 to JsonObject().apply { add("services", services) }
    }

    private fun newToken(tokens: MutableMap<String, Grant>, username: String, seconds: Long): String {
        val token = UUID.randomUUID().toString()
        tokens[token] = Grant(username, System.currentTimeMillis() + seconds * 1000)
        return token
    }

    private fun clientAuthorized(exchange: HttpExchange, setting: String, default: String): Boolean {
        val credentials = System.getProperty(setting, default)
        val expected = "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray())
        return exchange.requestHeaders.getFirst("Authorization") == expected
    }

    private fun readJson(exchange: HttpExchange): JsonObject =
        JsonParser.parseReader(InputStreamReader(exchange.requestBody)).asJsonObject

    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun seconds(setting: String, default: Long) = System.getProperty(setting)?.toLong() ?: default

    private fun resource(name: String) = BackendServer::class.java.getResourceAsStream("/backend/$name")

    companion object {

        private const val CLIENT = "video-labels-app:local-secret"
        private const val STATUS_CLIENT = "status-reader:local-secret"

        fun start(): BackendServer = BackendServer(
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("backend.port", 8765)), 0)
        )
    }
}
