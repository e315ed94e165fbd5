/*
 * One process-wide mutable switch, held in a singleton object.
 */
package com.prilerex.hivecore

object Configuration {
    /**
     * Set by the app; PropertyManager then hands out encrypted Property files.
     */
    var isRunningInFacebookCloud = false
}
