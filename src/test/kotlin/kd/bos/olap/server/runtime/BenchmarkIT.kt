/*
 * Runs the benchmark on the shared server and checks that a second run is turned away while one is
 * going. It then reads the result both from the route and from the profile file the run writes.
 */
package kd.bos.olap.server.runtime

import java.io.File
import java.util.concurrent.CompletableFuture
import kd.bos.olap.Shared
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BenchmarkIT {
    private val c = Client(Shared.server, Shared.admin)

    @Test
    fun `a benchmark measures disk and CPU and writes its result, one run at a time`() {
        val run = CompletableFuture.supplyAsync { c.ok("/dbmanage/runBenchmarkTask") }
        // Polls until the state shows a running command, meaning an id above 0, or until the run
        // has already ended.
        val state = poll { json.readTree(c.ok("/dbmanage/getBenchmarkState")).takeIf { it["id"].asLong() > 0 || run.isDone } }
        assertEquals("""{"type":"benchmark.v1"}""", state["currentCommand"]["commandStr"].asText(), state.toString())
        // Starting a second run while the first is going answers with an empty body.
        assertEquals("", c.ok("/dbmanage/runBenchmarkTask"))
        assertEquals("true", run.get())
        // After the run, an id of -1 means no benchmark is running.
        assertEquals(-1, json.readTree(c.ok("/dbmanage/getBenchmarkState"))["id"].asLong())
        val data = json.readTree(c.ok("/dbmanage/getBenchmarkData"))
        for (k in listOf("diskWriteMBps", "diskReadMBps", "cpuSha256MBps")) assertTrue(data[k].asLong() > 0, data.toString())
        assertEquals(data, json.readTree(File(Shared.server.root, "olaplogs/profile/benchmark.profile")))
        // A profile of several lines comes back line by line.
        File(Shared.server.root, "olaplogs/profile/benchmark.profile").writeText("{\n\"a\": 1\n}\n")
        assertEquals("{\n\"a\": 1\n}\n", c.ok("/dbmanage/getBenchmarkData"))
    }
}
