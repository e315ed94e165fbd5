/*
 * Runs one blocking HTTP or HTTPS call described by a Request and returns a Response instead of
 * propagating exceptions. sync opens the connection and applies the timeouts, headers and body. It
 * then reads the status, headers and body, which may be gzip- or deflate-encoded, and maps each
 * caught exception to a Result code. The connection is disconnected in finally, and the finished
 * Response is then passed to observer when one is set.
 */
package com.prilerex.hivecore

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

object Network {

    /**
     * Receives the Response of each sync call, failed ones included, on the calling thread after
     * the connection is closed; null means nobody is notified.
     */
    internal var observer: ((Response) -> Unit)? = null

    /**
     * Blocking network invoker
     */
    fun sync(request: Request): Response {
        var connection: HttpURLConnection? = null
        // Starts as Failed, so any path that never sees status 200, including every exception
        // path, keeps a non-success code.
        var response = Response(request = request, result = Result(Result.Code.Failed))

        // Tags every log line of this call so interleaved calls can be told apart.
        val requestHashKey = request.hashCode()
        val startLatencyRecord = System.nanoTime()
        Logger.coreLog("Network [$requestHashKey] Start network sync at [$startLatencyRecord] $request")
        try {
            connection = URL(request.url).openConnection() as HttpURLConnection

            // Set host verifier for https protocol
            if (connection is HttpsURLConnection) {
                // Accepts a host only if the TLS session is still valid and the platform default
                // verifier also accepts it, adding a check and a log line on top of the default.
                connection.hostnameVerifier = HostnameVerifier { hostname, session ->
                    Logger.coreLog("Network [$requestHashKey] ($hostname) host verifier: ${session.isValid}")
                    session.isValid && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                }
            }
            connection.requestMethod = request.method.value

            connection.useCaches = false
            connection.instanceFollowRedirects = true
            // Timeouts are given in seconds, e.g. 30 becomes 30000 ms; 0 means no timeout for
            // HttpURLConnection.
            connection.readTimeout = request.readTimeoutSeconds * 1000
            connection.connectTimeout = request.connectTimeoutSeconds * 1000

            request.header.forEach {
                connection.setRequestProperty(it.key, it.value)
            }
            // addRequestProperty appends rather than replaces, so a caller-supplied Content-Type
            // ends up with two values.
            connection.addRequestProperty("Content-Type", request.contentType.value)
            connection.addRequestProperty("Connection", "close")
            connection.addRequestProperty("HiveCore-Agent", "Hive_Core_v16.2.1")

            // setupRequestBody
            if (request.method == Request.MethodType.GET) {
                connection.doOutput = false
            } else {
                // Must be set before outputStream is opened; it fixes Content-Length to body.size,
                // and writing a different number of bytes fails.
                connection.setFixedLengthStreamingMode(request.body.size)

                connection.doOutput = true
                connection.outputStream.use {
                    it.write(request.body)
                    it.flush()
                }
            }
            // Opens the connection for GET; for other methods the outputStream call above has
            // already connected, so this does nothing.
            connection.connect()

            response.httpStatusCode = connection.responseCode
            response.result.message = connection.responseMessage
            Logger.coreLog("Network [$requestHashKey] response [HttpStatusCode] : ${response.httpStatusCode} [Message] : ${response.result.message}")
            // Only exactly 200 counts as Success; a 201 or 204 keeps Failed even though its body
            // is still read.
            if (response.httpStatusCode == HttpURLConnection.HTTP_OK) {
                response.result.code = Result.Code.Success
            }

            // Stores each header's first value; the status line has a null key, so it is logged
            // but not stored.
            StringBuffer().apply {
                connection.headerFields.forEach {
                    it.key?.apply {
                        response.header[this] = it.value[0]
                    }
                    this@apply.append("\n [${it.key}] = [${it.value[0]}]")
                }
                Logger.coreLog("Network [$requestHashKey] response [Header Fields] : $this")
            }

            Logger.coreLog("Network [$requestHashKey] response [Content Encoding Type] : ${connection.contentEncoding}")
            // inputStream throws for error statuses, so the error stream is used instead, which
            // may be null; a GZIPInputStream reads its header on construction, so a bad gzip body
            // also lands here.
            val inputStream = runCatching {
                when {
                    connection.contentEncoding.equals("gzip", ignoreCase = true) -> {
                        GZIPInputStream(connection.inputStream)
                    }

                    connection.contentEncoding.equals("deflate", ignoreCase = true) -> {
                        InflaterInputStream(connection.inputStream, Inflater(false))
                    }

                    else -> {
                        connection.inputStream
                    }
                }
            }.getOrElse {
                Logger.coreLog("Network [$requestHashKey] response [ErrorStream] : $it")
                connection.errorStream
            }

            // Reads the whole body into memory; an error status with no body has no error stream.
            val content = inputStream?.buffered()?.use { it.readBytes() } ?: ByteArray(0)
            // This text is only logged; the raw bytes are stored unchanged, and String(content)
            // decodes with the platform default charset.
            var contentString = "No Content Type"
            connection.contentType?.let {
                contentString = if (it.contains("text/plain", ignoreCase = true) || it.contains("text/html", ignoreCase = true) || it.contains("json", ignoreCase = true)) {
                    String(content)
                } else {
                    "Can't human-readable content type: ${connection.contentType}"
                }
            }

            Logger.coreLog("Network [$requestHashKey] response [Content] : \n${contentString}")
            response.content = content
            val endLatencyRecord = System.nanoTime()
            // Nanoseconds to milliseconds, e.g. 1500000000 ns becomes 1500 ms; exception paths
            // never reach this, so latency keeps its default there.
            response.latency = (endLatencyRecord - startLatencyRecord) / 1000 / 1000
            Logger.coreLog("Network [$requestHashKey] network sync ended at $endLatencyRecord. It took ${response.latency} milliseconds.")
        } catch (exception: IllegalArgumentException) {
            val msg = "Network [$requestHashKey] IllegalArgumentException(${request.url}) : $exception"
            Logger.coreLog(msg, Logger.LogType.Error)
            response.result.code = Result.Code.InvalidParameters
            response.result.message = msg
        } catch (exception: MalformedURLException) {
            val msg = "Network [$requestHashKey] Invalid Url(${request.url}) : $exception"
            Logger.coreLog(msg, Logger.LogType.Error)
            response.result.code = Result.Code.InvalidParameters
            response.result.message = msg
        } catch (exception: SocketTimeoutException) {
            val msg = "Network [$requestHashKey] SocketTimeoutException(${request.url}) : $exception"
            Logger.coreLog(msg, Logger.LogType.Error)
            response.result.code = Result.Code.Timeout
            response.result.message = msg
        } catch (exception: Exception) {
            val msg = "Network [$requestHashKey] Exception(${request.url}) : $exception"
            Logger.coreLog(msg, Logger.LogType.Error)
            response.result.code = Result.Code.Unknown
            response.result.message += "\n $msg"
        } catch (throwable: Throwable) {
            val msg = "Network [$requestHashKey] Throwable(${request.url}) : $throwable"
            Logger.coreLog(msg, Logger.LogType.Error)
            response.result.code = Result.Code.Unknown
            response.result.message += "\n $msg"
        } finally {
            try {
                // A failure while disconnecting is ignored so it cannot replace the result already
                // recorded.
                connection?.disconnect()
            } catch (e: Exception) {
            }
        }

        observer?.invoke(response)
        return response
    }
}
