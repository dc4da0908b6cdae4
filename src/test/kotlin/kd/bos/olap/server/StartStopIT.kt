package kd.bos.olap.server

import java.net.ServerSocket
import kd.bos.olap.OlapProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class StartStopIT {
    @Test
    fun `a fresh root starts with the admin password not set and stops on SIGTERM`() {
        OlapProcess().use { p ->
            p.start()
            assertTrue(p.out.contains("Server port    : ${p.port}"), p.out)
            assertEquals("false", p.post("/account/adminHasSetPassword", type = "text/plain").text)
            p.terminate()
            p.waitFor()
            assertTrue(p.out.contains("Server has stopped."), p.out)
        }
    }

    @Test
    fun `a TCP port in use stops the start`() {
        ServerSocket(0).use { busy ->
            OlapProcess(mapOf("tcpPort" to "${busy.localPort}")).use { p ->
                assertFailsWith<IllegalStateException> { p.start() }
                assertEquals(1, p.waitFor())
                assertTrue(p.out.contains("Mdd service startup failed."), p.out)
            }
        }
    }
}
