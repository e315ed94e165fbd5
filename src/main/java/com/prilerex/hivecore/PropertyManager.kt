/*
 * Keeps one Property per file name, so later lookups reuse the first instance; the context
 * overload registers the application context before looking up.
 */
package com.prilerex.hivecore

import android.content.Context

object PropertyManager {
    private val propertyMap: MutableMap<String, Property> = mutableMapOf()

    /**
     * On a miss, builds a Property, with a second argument when the Configuration flag is set, and
     * caches it.
     */
    fun getInstance(fileName: String) = propertyMap[fileName] ?: if (Configuration.isRunningInFacebookCloud) {
        Logger.coreLog("PropertyManager.getInstance() isRunningInFacebookCloud true.", Logger.LogType.Debug)
        Property(fileName, "YOUR_PROPERTY_KEY")
    } else {
        Property(fileName)
    }.also { propertyMap[fileName] = it }

    /**
     * @param context its application context is handed to HiveCoreInitProvider before the lookup
     */
    fun getInstance(context: Context, fileName: String): Property {
        HiveCoreInitProvider.setInitContext(context.applicationContext)
        return getInstance(fileName)
    }
}
