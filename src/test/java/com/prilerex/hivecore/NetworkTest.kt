/*
 * Runs Network.sync against a JDK HttpServer on a free loopback port, started before each test and
 * stopped after it. Each context gives one server behavior: a reply with a custom header, an echo
 * that records the request body and type, a gzip body, a 404 with a body, a 500 without one, and a
 * late reply. The tests check how sync maps each one to code, status, headers and decoded content.
 */
package com.prilerex.hivecore

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private lateinit var server: HttpServer
    /**
     * Written on the server's handler thread before it replies and read by the test after sync
     * returns, so the values are already set.
     */
    private var received = ByteArray(0)
    private var receivedType: String? = null

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun HttpExchange.reply(status: Int, body: ByteArray) {
        sendResponseHeaders(status, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    @Before
    fun startServer() {
        // Port 0 lets the system pick any free port, and url reads it back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/hello") { it.responseHeaders.add("X-Hive", "bee"); it.reply(200, "hello".toByteArray()) }
        server.createContext("/echo") {
            received = it.requestBody.readBytes()
            receivedType = it.requestHeaders.getFirst("Content-Type")
            it.reply(200, ByteArray(0))
        }
        server.createContext("/gzip") {
            val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { z -> z.write("unzipped".toByteArray()) } }
            it.responseHeaders.add("Content-Encoding", "gzip")
            it.reply(200, zipped.toByteArray())
        }
        server.createContext("/missing") { it.reply(404, "not here".toByteArray()) }
        // Length -1 tells HttpServer to send no body at all, the case that errorPaths notes has no
        // error stream.
        server.createContext("/empty") { it.sendResponseHeaders(500, -1); it.close() }
        // Sleeps 2.5 seconds, longer than the one-second read timeout that errorPaths sets, so
        // sync must report Timeout.
        server.createContext("/slow") { Thread.sleep(2500); it.reply(200, ByteArray(0)) }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun getReturnsStatusBodyAndHeaders() {
        val response = Network.sync(Request(url("/hello")))
        assertEquals(Result.Code.Success, response.result.code)
        assertEquals(200, response.httpStatusCode)
        assertEquals("hello", String(response.content))
        // The local server sends header names with only the first letter upper case.
        assertEquals("bee", response.header["X-hive"])
    }

    @Test
    fun postCarriesBodyAndContentType() {
        val body = "{\"a\":1}".toByteArray()
        val response = Network.sync(Request(url("/echo"), Request.MethodType.POST, body = body))
        assertEquals(Result.Code.Success, response.result.code)
        assertArrayEquals(body, received)
        assertEquals("application/json", receivedType)
    }

    @Test
    fun gzipBodyIsDecoded() {
        assertEquals("unzipped", String(Network.sync(Request(url("/gzip"))).content))
    }

    @Test
    fun errorPaths() {
        val missing = Network.sync(Request(url("/missing")))
        assertEquals(Result.Code.Failed, missing.result.code)
        assertEquals(404, missing.httpStatusCode)
        assertEquals("not here", String(missing.content))

        // An error status with no body has no error stream.
        val empty = Network.sync(Request(url("/empty")))
        assertEquals(Result.Code.Failed, empty.result.code)
        assertEquals(500, empty.httpStatusCode)

        // A string that is not a URL must map to InvalidParameters rather than Failed.
        assertEquals(Result.Code.InvalidParameters, Network.sync(Request("not a url")).result.code)

        assertEquals(Result.Code.Timeout, Network.sync(Request(url("/slow"), readTimeoutSeconds = 1)).result.code)
    }
}
