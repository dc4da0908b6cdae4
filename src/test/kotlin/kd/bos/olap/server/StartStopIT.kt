/*
 * Starts the server on a fresh root and checks that its startup banner names the chosen port and
 * that no admin password is set yet. It then stops the server with SIGTERM and waits for its
 * shutdown message.
 */
package kd.bos.olap.server

import kd.bos.olap.OlapProcess
import kotlin.test.Test
import kotlin.test.assertEquals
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
}
