package com.prilerex.hivecore

/**
 * What Network.sync returns: the request, its result and what the server answered.
 */
class Response(
    val request: Request,
    val result: Result,
    var httpStatusCode: Int = 0,
    val header: MutableMap<String, String> = mutableMapOf(),
    var content: ByteArray = ByteArray(0),
    var latency: Long = 0,
)
