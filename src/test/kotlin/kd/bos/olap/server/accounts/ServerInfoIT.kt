/*
 * Checks what the shared server reports about itself: its version, runtime info, readiness,
 * authentication and clock, and how it answers a MinServerVersion header. The version and runtime
 * info are fetched without authorization, while the other calls carry the admin's.
 */
package kd.bos.olap.server.accounts

import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kd.bos.olap.Shared
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ServerInfoIT {
    private val s = Shared.server

    private fun call(path: String, vararg headers: Pair<String, String>) =
        s.post(path, headers = mapOf("Authorization" to Shared.admin, *headers), type = "text/plain")

    @Test
    fun `runtime info, readiness, authentication, clock and version come from the running server`() {
        val version = s.request("GET", "/mdd/anonymous/version")
        assertEquals("1.0", version.text, version.toString())
        val info = json(s.request("GET", "/bos-olap-webserver/dbmanage/getRuntimeInfo"))
        assertEquals(version.text, info["Version"].asText())
        assertEquals("false", info["supportManageUsers"].asText())
        assertTrue(info["FreeSpace"].asText().matches(Regex("\\d+ GB")), info.toString())
        val jars = File(System.getProperty("dist.dir"), "lib").list()!!.filter { it.endsWith(".jar") }.toSet()
        // Jars names each jar of the distribution's lib as a field, compared as sets so the order
        // does not matter.
        assertEquals(jars, mapper.readTree(info["Jars"].asText()).fieldNames().asSequence().toSet())

        assertEquals("true", call("/dbmanage/isReady").text)
        assertEquals("true", call("/dbmanage/authentication").text)
        val time = LocalDateTime.parse(call("/dbmanage/getCurrentTime").text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // The server's time has no zone and only second precision, so up to a minute of difference
        // is accepted.
        assertTrue(Duration.between(time, LocalDateTime.now()).abs().seconds < 60, time.toString())
    }

    @Test
    fun `a client that needs a newer server is refused before its call runs`() {
        // A requirement above the server's 1.0 is refused before the call runs, while an equal or
        // lower one passes.
        fails(call("/dbmanage/getCurrentTime", "MinServerVersion" to "9.0"), "The server version 1.0 is lower than the required version 9.0.")
        assertEquals(200, call("/dbmanage/getCurrentTime", "MinServerVersion" to "1.0").status)
        assertEquals(200, call("/dbmanage/getCurrentTime", "MinServerVersion" to "0.9").status)
    }
}
