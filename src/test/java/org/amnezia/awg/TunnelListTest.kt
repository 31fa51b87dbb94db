/*
 * Imports tunnels through the UI and checks the list, the stored files and the config parser.
 * Names are sorted, bad files and taken names are refused with a message, and config text keeps
 * its values through a write and a parse.
 */
package org.amnezia.awg

import java.io.File
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.config.BadConfigException
import org.amnezia.awg.config.Config
import org.amnezia.awg.model.TunnelManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelListTest {
    @Test
    fun importedTunnelsAreListedByNameAndKeptInTheirFiles() {
        val activity = Host.start()
        Host.import(activity, "beta.conf")
        Host.import(activity, "alpha.conf")
        // Although beta was imported first, alpha lists first, as the list stays sorted by name.
        assertEquals(listOf("alpha", "beta"), Host.rows(activity))
        // Only the latest import's message is on screen.
        assertEquals("Imported tunnel alpha", Host.snackbar(activity))

        // Started again, the manager reads the tunnels back from their files.
        val again = TunnelManager(activity.application).apply { runBlocking { onCreate() } }
        // A manager built on the same application reads the files back in name order, whatever
        // order the file list comes in.
        assertEquals(listOf("alpha", "beta"), runBlocking { again.getTunnels() }.map { it.name })
        assertEquals(Config.parse(Host.CONFIG), runBlocking { again.getTunnels()[0].getConfigAsync() })
    }

    @Test
    fun badFilesAndTakenNamesAreRefused() {
        val activity = Host.start()
        val refused = mapOf(
            Host.CONFIG.replace("koNGAyu5", "!!") to "Unable to import bad: Invalid PrivateKey: “!!RryWOPYli1NOhXZkeD9To+1trjttJWxUygc=”",
            Host.CONFIG.replace("10.8.0.2/32", "10.8.0.300/32") to "Unable to import bad: Invalid Address: “10.8.0.300/32”",
            Host.CONFIG.replace("ListenPort", "Colour") to "Unable to import bad: Unknown attribute Colour",
        )
        for ((text, message) in refused) {
            Host.import(activity, "bad.conf", text)
            assertEquals(message, Host.snackbar(activity))
            assertEquals(emptyList<String>(), Host.rows(activity))
        }
        Host.import(activity, "alpha.conf")
        Host.import(activity, "alpha.conf")
        assertEquals("Unable to import alpha: A tunnel named alpha already exists", Host.snackbar(activity))
        assertEquals(listOf("alpha"), Host.rows(activity))
        // Refused imports leave no file behind.
        assertEquals(false, File(activity.filesDir, "bad.conf").exists())
    }

    @Test
    fun configTextReadsBackWithTheWarpNamesAndUnsignedHeaders() {
        val text = Host.CONFIG.replace("Jc = 3", "JunkPacketCount = 4")
        val config = Config.parse(text)
        // JunkPacketCount is read as the same setting as Jc.
        assertEquals(4, config.getInterface().getJunkPacketCount().get())
        assertEquals(4294967295L, config.getInterface().getTransportPacketMagicHeader().get())
        // Writing the config out and parsing it again gives an equal config.
        assertEquals(config, Config.parse(config.toWgQuickString()))
        // Headers are unsigned 32-bit values, and keys are case-insensitive.
        assertThrows(BadConfigException::class.java) { Config.parse(text.replace("4294967295", "4294967296")) }
        assertEquals(config, Config.parse(text.replace("PublicKey", "publickey")))
    }
}
