/*
 * Immutable description of one HTTP call, with defaults for a JSON GET and 15-second timeouts; the
 * enums hold the exact strings sent for method and content type.
 */
package com.prilerex.hivecore

/**
 * What Network.sync sends; Request(url) alone is a GET.
 */
data class Request(
    val url: String,
    val method: MethodType = MethodType.GET,
    val header: Map<String, String> = emptyMap(),
    val contentType: ContentType = ContentType.JSON,
    val body: ByteArray = ByteArray(0),
    val readTimeoutSeconds: Int = 15,
    val connectTimeoutSeconds: Int = 15,
) {
    enum class MethodType(val value: String) {
        GET("GET"),
        POST("POST"),
    }

    enum class ContentType(val value: String) {
        JSON("application/json"),
    }
}
