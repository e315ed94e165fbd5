/*
 * Checks that PropertyManager caches one Property per file name and that its values persist to the
 * files directory. Also checks that the cloud flag gives an encrypted file and that the init
 * provider supplies the context for the context-free getInstance. Values are read back through new
 * Property instances, so they come from disk rather than from a cached map.
 */
package com.prilerex.hivecore

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PropertyManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun getInstanceCachesPerNameAndPersists() {
        val property = PropertyManager.getInstance(context, "plain.properties")
        assertSame(property, PropertyManager.getInstance(context, "plain.properties"))
        assertNotSame(property, PropertyManager.getInstance(context, "other.properties"))

        property.setValue("user", "maya")
        property.setValue("gone", "soon")
        property.setValue("gone", null)
        val reread = Property("plain.properties")
        assertEquals("maya", reread.getValue("user"))
        assertNull(reread.getValue("gone"))
        assertTrue(File(context.filesDir, "plain.properties").exists())
    }

    @Test
    fun cloudGivesEncryptedFile() {
        Configuration.isRunningInFacebookCloud = true
        try {
            PropertyManager.getInstance(context, "secret.properties").setValue("token", "plainsecret")
        } finally {
            // The flag is global, so it is reset in finally to keep other tests on plain files.
            Configuration.isRunningInFacebookCloud = false
        }
        // Reading with this key must succeed, so PropertyManager has encrypted with the same key.
        assertEquals("plainsecret", Property("secret.properties", "YOUR_PROPERTY_KEY").getValue("token"))
        val bytes = File(context.filesDir, "secret.properties").readBytes()
        // ISO-8859-1 maps each byte to one char, so any plain copy of the value in the file would
        // appear as a substring.
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("plainsecret"))
    }

    @Test
    fun providerGivesContextAtAppStart() {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        assertSame(context, HiveCoreInitProvider.initContext)
        PropertyManager.getInstance("started.properties").setValue("ready", "yes")
        assertEquals("yes", Property("started.properties").getValue("ready"))
    }
}
