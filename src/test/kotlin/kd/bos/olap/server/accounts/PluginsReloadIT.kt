/*
 * Runs a server of its own that both tests share and that is closed after them. Its plugins list
 * mixes a loadable class, an entry commented out with //, an unknown class, an empty entry and a
 * class the log reports as lacking a constructor. One test reads the start log for how each named
 * plugin was handled. The other edits web.xml under the running server and checks that an editable
 * item is picked up while another keeps its value.
 */
package kd.bos.olap.server.accounts

import com.fasterxml.jackson.databind.JsonNode
import kd.bos.olap.OlapProcess
import org.junit.jupiter.api.AfterAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PluginsReloadIT {
    companion object {
        /**
         * Entries are split on commas, and the empty one between NoSuch and PluginLoader produces
         * no log line, so exactly four plugin lines are expected.
         */
        private val p = OlapProcess(mapOf("gcTime" to "200", "plugins" to
            "kd.bos.olap.performanceStatistics.OlapSessionContainer,//kd.bos.olap.Off,kd.bos.olap.NoSuch,,kd.bos.olap.server.PluginLoader")).start()

        /** The first admin password set from the web console, whose token the calls below use. */
        private val first = p.request("POST", "/mdd/account/setAdminPassword", null, b64("Adm1n#web:r1").let {
            mapOf("Content-Type" to "text/plain", "password" to it, "sign" to hash(it, "r1"))
        })

        @JvmStatic
        @AfterAll
        fun close() = p.close()
    }

    private fun function(name: String): JsonNode =
        mapper.readTree(json(p.mdd("/httpolap/function", token(first), type = "application/json", body = """{"name":"$name"}"""))["result"].asText())

    @Test
    fun `the plugins named in web xml are loaded, disabled or reported, and the server starts`() {
        assertTrue(p.out.contains("plugin enabled : kd.bos.olap.performanceStatistics.OlapSessionContainer"), p.out)
        assertTrue(p.out.contains("plugin disabled: kd.bos.olap.Off"), p.out)
        assertTrue(p.out.contains("plugin error   : kd.bos.olap.NoSuch . not found jar file."), p.out)
        assertTrue(p.out.contains("plugin error   : kd.bos.olap.server.PluginLoader , not found constructor."), p.out)
        assertEquals(4, Regex("plugin (enabled|disabled|error)").findAll(p.out).count(), p.out)
    }

    @Test
    fun `an edit of an editable item in web xml reaches the running server, a fixed item stays`() {
        // The companion already set the admin password through the console path, so a second set
        // there is refused.
        fails(p.mdd("/account/setAdminPassword", null, "password" to b64("Adm1n#two:r2"), "sign" to hash(b64("Adm1n#two:r2"), "r2")),
            "The admin password has already been set.")
        fun item(name: String) = function("getConfigItems").first { it["name"].asText() == name }["userDefinedValue"].asText()
        assertEquals("1", item("slowQueryTime"))
        p.setParams(mapOf("slowQueryTime" to "7", "jettyMaxThreads" to "150", "maxConnectSize" to "77"))
        val deadline = System.currentTimeMillis() + 20_000
        // The server notices the file edit on its own schedule, so the test polls for up to 20
        // seconds.
        while (item("slowQueryTime") != "7" && System.currentTimeMillis() < deadline) Thread.sleep(200)
        assertEquals("7", item("slowQueryTime"))
        assertEquals(150, function("getJettyPerformanceInfo")["maximum_number_of_threads_in_the_pool"].asInt())
        // maxConnectSize stays 512 although the file now says 77.
        assertEquals("512", item("maxConnectSize"))
    }
}
