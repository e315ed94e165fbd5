/*
 * Outcome of a call: a mutable Code plus an optional free-text message.
 */
package com.prilerex.hivecore

data class Result(var code: Code, var message: String? = "") {
    enum class Code {
        Success,
        Failed,
        InvalidParameters,
        Timeout,
        Unknown,
    }
}
