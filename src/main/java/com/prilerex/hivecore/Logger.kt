/*
 * Sends messages to android.util.Log under one fixed tag and picks the level from LogType; w is a
 * separate shortcut for warnings, which LogType does not cover.
 */
package com.prilerex.hivecore

import android.util.Log

object Logger {
    private const val TAG = "HiveCore"

    enum class LogType {
        Debug,
        Info,
        Error,
    }

    fun coreLog(message: String, type: LogType = LogType.Info) {
        when (type) {
            LogType.Debug -> Log.d(TAG, message)
            LogType.Info -> Log.i(TAG, message)
            LogType.Error -> Log.e(TAG, message)
        }
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }
}
