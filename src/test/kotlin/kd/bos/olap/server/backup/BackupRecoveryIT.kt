/*
 * Exercises cube backup and restore through the /bos-olap-webserver endpoints, both to and from
 * the client and with files kept in the server's backup folder. The top-level helpers call, ok and
 * fails put admin credentials and a 2.1 client header on every request, and the other backup tests
 * use them too. write and query work on a cube with the single dimension D and measure M, so the
 * text from query serves as a snapshot of the cube. Each test compares the snapshot taken before a
 * backup with the one after the restore. waitUntil polls a condition for tests that wait on
 * background jobs.
 */
package kd.bos.olap.server.backup

import java.io.ByteArrayOutputStream
import java.io.File
import kd.bos.olap.OlapProcess
import kd.bos.olap.Shared
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A POST as the admin (or [auth]) with a version 2 client, so errors come back as HTTP 500. */
internal fun OlapProcess.call(path: String, vararg headers: Pair<String, String>, body: Any? = null, auth: String = Shared.admin) =
    request("POST", "/bos-olap-webserver$path", if (body is ByteArray) body else body?.toString()?.toByteArray(),
        mapOf("Authorization" to auth, "ClientVersion" to "2.1", "Content-Type" to "application/json") + headers)

/**
 * Asserts status 200 and hands back the response for its text, bytes or headers.
 */
internal fun OlapProcess.ok(path: String, vararg headers: Pair<String, String>, body: Any? = null, auth: String = Shared.admin): OlapProcess.Response =
    call(path, *headers, body = body, auth = auth).also { assertEquals(200, it.status, "$path: $it") }

/**
 * Checks both the status 500 and the presence of message; the response is not returned.
 */
internal fun OlapProcess.fails(message: String, path: String, vararg headers: Pair<String, String>, body: Any? = null, auth: String = Shared.admin) {
    val r = call(path, *headers, body = body, auth = auth)
    assertEquals(500, r.status, "$path: $r")
    assertTrue(r.text.contains(message), "$path: $r")
}

/** Writes cells "member\tvalue" of the one-dimension cube [cube]; with [create] the cube is created first. */
internal fun OlapProcess.write(cube: String, vararg cells: String, create: Boolean = false, auth: String = Shared.admin) {
    // Creating sends a cube definition with dimension D and measure M, which the write and the
    // query both assume.
    if (create) ok("/httpolap/updateMetadata", "cubeName" to cube, auth = auth,
        body = """{"metadataType":"Cube","action":"create","name":"$cube","dimensions":["D"],"measures":["M"]}""")
    // The body is one JSON header line followed by the cells, one per line. write("c", "x\t5",
    // "y\t7") sends the header, then x tab 5, then y tab 7. Content-Type text/plain overrides the
    // JSON default from call.
    ok("/httpolap/write", "cubeName" to cube, "Content-Type" to "text/plain", auth = auth,
        body = (listOf("""{"dimensions":["D"],"measures":["M"]}""") + cells).joinToString("\n"))
}

internal fun OlapProcess.query(cube: String, auth: String = Shared.admin) =
    ok("/httpolap/query", "cubeName" to cube, auth = auth, body = """{"dimensions":["D"],"measures":["M"]}""").text

/**
 * Checks before each 200 ms sleep, so a condition that is already true returns at once. After 30
 * seconds the test fails and names what it was waiting for.
 */
internal fun waitUntil(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!check()) {
        assertTrue(System.currentTimeMillis() < end, "timed out waiting until $what")
        Thread.sleep(200)
    }
}

class BackupRecoveryIT {
    private val s = Shared.server

    /**
     * Builds a multipart body with boundary tbB, each part named and filed as p0, p1 and so on,
     * and ends it with the closing boundary.
     */
    private fun multipart(vararg parts: ByteArray) = ByteArrayOutputStream().apply {
        parts.forEachIndexed { i, p ->
            write("--tbB\r\nContent-Disposition: form-data; name=\"p$i\"; filename=\"p$i\"\r\n\r\n".toByteArray())
            write(p)
            write("\r\n".toByteArray())
        }
        write("--tbB--\r\n".toByteArray())
    }.toByteArray()

    /**
     * Returns the result without a status check, so tests can look at failure texts.
     */
    private fun recovery(cube: String, vararg parts: ByteArray) =
        s.call("/httpolap/recovery", "cubeName" to cube, "Content-Type" to "multipart/form-data; boundary=tbB", body = multipart(*parts))

    /**
     * The backup goes as the raw body and the command header names the cube again; passing a
     * different commandCube makes the two names disagree.
     */
    private fun recoveryV2(cube: String, backup: ByteArray, commandCube: String = cube) =
        s.call("/httpolap/recovery.v2", "cubeName" to cube, "command" to """{"cubeName":"$commandCube","source":{"type":"direct"}}""", body = backup)

    @Test
    fun `a cube backed up, dropped and restored answers the same query`() {
        s.write("tb_back", "x\t5", "y\t7", create = true)
        val before = s.query("tb_back")
        val backup = s.ok("/httpolap/backup", "cubeName" to "tb_back")
        // The backup's file name is made of the cube name, a 14-digit stamp and .backup.
        assertTrue(Regex("attachment;filename=tb_back-\\d{14}\\.backup").matches(backup.headers.getValue("Content-Disposition")[0]))
        val v2 = s.ok("/httpolap/backup.v2", "cubeName" to "tb_back", body = "{}").bytes
        s.ok("/httpolap/updateMetadata", "cubeName" to "tb_back", body = """{"metadataType":"Cube","action":"drop","name":"tb_back"}""")
        // The restore takes two parts with the backup second; the first part here is just the
        // bytes of "form".
        assertEquals("true", recovery("tb_back", "form".toByteArray(), backup.bytes).text)
        assertEquals(before, s.query("tb_back"))
        // A v2 backup can be restored under a new name, here tb_back2.
        assertEquals("true", recoveryV2("tb_back2", v2).text)
        assertEquals(before, s.query("tb_back2"))
    }

    @Test
    fun `time backups give the cube as it was, and a restore needs two parts, a new cube and one name`() {
        s.write("tb_time", "x\t5", create = true)
        val before = s.query("tb_time")
        // The sleeps put the chosen time at least 50 ms after the first write and 50 ms before the
        // second, so backups at that time still hold x as 5.
        Thread.sleep(50)
        val time = System.currentTimeMillis()
        Thread.sleep(50)
        s.write("tb_time", "x\t9")
        // Every one of the three backups must restore to the state before the second write, each
        // into its own cube, tb_time0 to tb_time2.
        val backups = listOf(
            s.ok("/httpolap/timeBackup", "cubeName" to "tb_time", body = """{"time":$time}"""),
            s.ok("/httpolap/backup.v2", "cubeName" to "tb_time", body = """{"time":$time}"""),
            s.ok("/httpolap/backup.v2", "cubeName" to "tb_time", body = """{"ignoreIds":[3]}"""))
        backups.forEachIndexed { i, b ->
            assertEquals("true", recoveryV2("tb_time$i", b.bytes).text)
            assertEquals(before, s.query("tb_time$i"))
        }
        val now = s.ok("/httpolap/backup", "cubeName" to "tb_time").bytes
        // A restore with a single part is refused with the "Failed requirement." message.
        assertTrue(recovery("tb_time9", now).text.contains("Failed requirement."))
        // Restoring onto the existing tb_time0 is refused, and the last check shows the cube is
        // left as it was.
        assertTrue(recovery("tb_time0", "form".toByteArray(), now).text.contains("The cube tb_time0 already exists."))
        assertTrue(recoveryV2("tb_time9", now, "tb_time8").text.contains("inconsistent names,cubeName[tb_time9] != command.cubeName[tb_time8]"))
        assertEquals(before, s.query("tb_time0"))
    }

    @Test
    fun `the whole OLAP is backed up on the server, listed, fetched and restored from there`() {
        s.write("tb_olap", "x\t3", create = true)
        val before = s.query("tb_olap")
        assertEquals("true", s.ok("/httpolap/backupOlap", "backupType" to "Total").text)
        // Total backups name their files by cube, a 14-digit stamp and a number, so the listing is
        // searched for that pattern to learn the name.
        val name = Regex("tb_olap-\\d{14}-\\d+\\.backup").find(s.ok("/dbmanage/getBackupFiles", "cubeName" to "tb_olap").text)!!.value
        val file = File(s.root, "backup/tb_olap/$name")
        assertTrue(s.ok("/httpolap/getBackupHistory").text.contains("\"tb_olap/$name\""))
        assertTrue(s.ok("/dbmanage/searchBackupCubes", "Content-Type" to "text/plain", body = "tb_olap").text.contains("\"name\":\"tb_olap\""))
        // The download must give the same bytes as the file in backup/tb_olap.
        assertContentEquals(file.readBytes(), s.ok("/dbmanage/downloadFromLocal", "cubeName" to "tb_olap", "backFile" to name).bytes)
        s.write("tb_olap", "x\t8")
        // Each restore follows a write of 8, so only a real restore brings back the state holding
        // 3.
        assertEquals("true", s.ok("/dbmanage/recoveryFromLocal", "cubeName" to "tb_olap", "Content-Type" to "text/plain", body = name).text)
        assertEquals(before, s.query("tb_olap"))
        s.write("tb_olap", "x\t8")
        // recoveryOlap takes the folder that holds the backup files rather than a file name.
        assertEquals("true", s.ok("/httpolap/recoveryOlap", "backupFileDirPath" to file.parent).text)
        assertEquals(before, s.query("tb_olap"))
    }

    @Test
    fun `server-side backups refuse bad types and paths outside the cube's backup folder`() {
        // The empty folder lets getBackupFiles answer an empty list for tb_never.
        File(s.root, "backup/tb_never").mkdirs()
        s.fails("BackupType is empty.", "/httpolap/backupOlap")
        s.fails("No enum constant", "/httpolap/backupOlap", "backupType" to "Everything")
        s.fails("must not contain a path", "/dbmanage/getBackupFiles", "cubeName" to "../conf")
        assertEquals("[]", s.ok("/dbmanage/getBackupFiles", "cubeName" to "tb_never").text)
        // Paths that climb out of the cube's backup folder, and an empty file name, all fail the
        // same requirement check.
        s.fails("Failed requirement.", "/dbmanage/downloadFromLocal", "cubeName" to "tb_never", "backFile" to "../../conf/web.xml")
        s.fails("Failed requirement.", "/dbmanage/recoveryFromLocal", "cubeName" to "tb_never", "Content-Type" to "text/plain", body = "../../conf/web.xml")
        s.fails("Failed requirement.", "/dbmanage/recoveryFromLocal", "cubeName" to "tb_never", "Content-Type" to "text/plain", body = "")
        // None of the refused restores creates a database folder for the cube.
        assertTrue(!File(s.root, "database/tb_never").exists())
    }
}
