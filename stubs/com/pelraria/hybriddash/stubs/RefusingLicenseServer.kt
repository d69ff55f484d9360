package com.pelraria.hybriddash.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

/**
 * Stand-in for the licence server (the activate / validate / deactivate endpoints that
 * HttpLemonSqueezyLicenseApi posts to), listening on 127.0.0.1 only. It reads each form post and
 * refuses every key: no key is valid here, so nothing is ever activated. Point the client at
 * [baseUrl].
 */
class RefusingLicenseServer : AutoCloseable {
    /** Each request received: the action (last path segment) and its decoded form fields. */
    val requests: MutableList<Pair<String, Map<String, String>>> = Collections.synchronizedList(mutableListOf())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/licenses/") { exchange ->
            val action = exchange.requestURI.path.substringAfterLast('/')
            val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                .split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            requests += action to form
            val flag = FLAGS[action]
            val (status, body) = when {
                exchange.requestMethod != "POST" || flag == null -> 404 to """{"error":"Not found."}"""
                // Only license_key is checked. The real deactivate endpoint also requires
                // instance_id, which is never looked for here.
                form["license_key"].isNullOrBlank() -> 422 to """{"$flag":false,"error":"The license key field is required."}"""
                else -> 404 to """{"$flag":false,"error":"license_key not found.","license_key":null,"instance":null,"meta":null}"""
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val baseUrl: String = "http://127.0.0.1:${server.address.port}/v1/licenses"

    override fun close() = server.stop(0)

    private companion object {
        /** The reply flag each endpoint answers with. */
        val FLAGS = mapOf("activate" to "activated", "validate" to "valid", "deactivate" to "deactivated")
    }
}
