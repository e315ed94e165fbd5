/*
 * Takes the application Context when Android creates this provider at process start and keeps it
 * in a volatile static field for the rest of the library. Property reads that field lazily, so a
 * Property cannot find its file until onCreate has run or setInitContext was called. The data
 * methods are stubs that return nothing.
 */
package com.prilerex.hivecore

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * Created by Android at the app's start, so the library holds a Context without being handed one.
 */
class HiveCoreInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // Keeps the application context, not the provider's own, so the value lives as long as the
        // process; a null context leaves the field as it was.
        context?.let { setInitContext(it.applicationContext) }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        @Volatile
        var initContext: Context? = null
            private set

        fun setInitContext(context: Context) {
            initContext = context
        }
    }
}
