/*
 * Tests the server's version management routes end to end against the shared server's root folder.
 * release builds an upgrade package as a zip in memory, upload posts it as raw bytes, and versions
 * parses the version list into a map. The first test installs, lists, switches and deletes
 * versions in that order, because each step relies on the folders and files the step before it
 * left. The second test checks how malformed packages and bad version keys are refused, and that a
 * refused upload leaves no folders behind. Both tests write into the shared root, so they use
 * distinct version numbers.
 */
package kd.bos.olap.server.backup

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kd.bos.olap.Shared
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class VersionsIT {
    private val s = Shared.server
    /**
     * The upgrade scripts append to this file, so the first test reads it to learn which script
     * ran and with which argument.
     */
    private val switched = File(s.root, "switched.txt")

    /** A script that records its argument, prefixed by [tag], in <root>/switched.txt when run from <root>/upgradeBin. */
    private fun script(tag: String) = "echo \"$tag\$1\" >> \"\$(dirname \"\$0\")/../switched.txt\"\n"

    /**
     * Writes the entries in this order: bin with a version file and an upgrade script, conf with
     * one ini file, the folder named by folder, its index.html unless index is false, then each
     * name in more as an empty entry. A folder that differs from version, index false or extra
     * entries give the invalid packages of the second test. For example, release("9.7.1", "9.7.2")
     * declares version 9.7.1 but ships only the folder 9.7.2/.
     */
    private fun release(version: String, folder: String = version, index: Boolean = true, vararg more: String) =
        ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { z ->
                val entries = listOf("bin/" to "", "bin/version" to "$version\n", "bin/upgrade.sh" to script(""), "conf/" to "",
                    "conf/a.ini" to "a=1", "$folder/" to "") + (if (index) listOf("$folder/index.html" to "<html/>") else listOf()) + more.map { it to "" }
                // use closes the ZipOutputStream before toByteArray reads the buffer, so the
                // central directory is already written and the archive is complete.
                for ((name, text) in entries) {
                    z.putNextEntry(ZipEntry(name))
                    z.write(text.toByteArray())
                    z.closeEntry()
                }
            }
        }.toByteArray()

    private fun upload(zip: ByteArray) = s.call("/dbmanage/upgradeServer", "Content-Type" to "application/octet-stream", body = zip)

    private fun versions() = ObjectMapper().readValue(s.ok("/dbmanage/getVersionList").text, Map::class.java)

    @Test
    fun `an uploaded release is installed, listed, switched to and deleted`() {
        assertEquals("true", upload(release("9.8.1")).text)
        assertTrue(File(s.root, "9.8.1/bin/upgrade.sh").isFile && File(s.root, "9.8.1/index.html").isFile)
        // A successful upload must leave no tmpUpgradeServer folder in the root.
        assertTrue(!File(s.root, "tmpUpgradeServer").exists())
        // A bare folder named 0.9.1 already counts as an installed version, so otherVersions lists
        // the uploaded 9.8.1 and this folder, tab-separated.
        File(s.root, "0.9.1").mkdir()
        assertEquals("9.8.1\t0.9.1", versions()["otherVersions"])
        assertTrue(versions()["currentVersion"] != null)

        // a newer version runs its own upgrade.sh, an older one the root's bin/upgrade.sh
        assertEquals("true", s.ok("/dbmanage/switchVersion", "versionKey" to "9.8.1").text)
        // The script may still be running when the route answers, so the test waits until the file
        // holds exactly the line written by the script of 9.8.1.
        waitUntil("the script of 9.8.1 ran") { switched.isFile && switched.readLines() == listOf("9.8.1") }
        // The root's own bin/upgrade.sh prefixes its line with "old ", so its output can be told
        // apart from the line of 9.8.1.
        File(s.root, "bin").mkdir()
        File(s.root, "bin/upgrade.sh").writeText(script("old "))
        assertEquals("true", s.ok("/dbmanage/switchVersion", "versionKey" to "0.9.1").text)
        waitUntil("the root's script ran") { switched.readLines() == listOf("9.8.1", "old 0.9.1") }
        // After both switches, upgradeBin holds only upgrade.sh. That is where the script's
        // dirname path leads back to switched.txt in the root.
        assertEquals(listOf("upgrade.sh"), File(s.root, "upgradeBin").list()!!.toList())

        assertEquals("true", s.ok("/dbmanage/deleteVersion", "versionKey" to "9.8.1").text)
        assertEquals("true", s.ok("/dbmanage/deleteVersion", "versionKey" to "0.9.1").text)
        assertTrue(!File(s.root, "9.8.1").exists() && !File(s.root, "0.9.1").exists())
        // Once both folders are deleted, the map has no otherVersions key at all rather than an
        // empty string.
        assertEquals(null, versions()["otherVersions"])
    }

    @Test
    fun `a release must hold bin, conf and one valid version folder, and only valid installed versions are switched or deleted`() {
        // Every fault in the package layout gives this one message, while the version checks and
        // the duplicate check each give their own.
        val invalid = "The upgrade package is not valid."
        s.fails(invalid, "/dbmanage/upgradeServer", "Content-Type" to "application/octet-stream", body = release("9.7.1", index = false))
        // extra/ is a second top-level folder, so the package no longer holds exactly one version
        // folder.
        s.fails(invalid, "/dbmanage/upgradeServer", "Content-Type" to "application/octet-stream", body = release("9.7.1", more = arrayOf("extra/")))
        s.fails("The version folder 9.7.1 is missing", "/dbmanage/upgradeServer", "Content-Type" to "application/octet-stream", body = release("9.7.1", "9.7.2"))
        s.fails("The version v9 is not valid", "/dbmanage/upgradeServer", "Content-Type" to "application/octet-stream", body = release("v9"))
        assertTrue(File(s.root, "9.7.3").mkdir())
        s.fails("The version 9.7.3 is already installed.", "/dbmanage/upgradeServer", "Content-Type" to "application/octet-stream", body = release("9.7.3"))
        // None of the refused uploads leaves a temporary folder or a version folder in the root.
        assertTrue(s.root.list()!!.none { it in setOf("tmpUpgradeServer", "9.7.1", "9.7.2", "v9") })
        // The folder 9.7.3 made in advance stays empty, so the refused duplicate upload wrote
        // nothing into it.
        assertTrue(File(s.root, "9.7.3").list()!!.isEmpty())

        s.fails("The version 9.7 is not valid", "/dbmanage/switchVersion", "versionKey" to "9.7")
        // 9.7.3 exists but has no bin/upgrade.sh, so the switch fails with a message that names
        // that script path.
        s.fails("9.7.3/bin/upgrade.sh", "/dbmanage/switchVersion", "versionKey" to "9.7.3")
        // A key that climbs out of the root is refused by a requirement check, and nothing is
        // deleted.
        s.fails("Failed requirement.", "/dbmanage/deleteVersion", "versionKey" to "../tb_outside")
        assertEquals("true", s.ok("/dbmanage/deleteVersion", "versionKey" to "9.7.3").text)
        // A second delete of the same version is refused, because its folder is already gone.
        s.fails("The version 9.7.3 is not valid or does not exist.", "/dbmanage/deleteVersion", "versionKey" to "9.7.3")
    }
}
