/*
 * Starts a private server and, once for each cancel route, opens a streamed write, finds it in the
 * task center and the session list, cancels it, and checks that the write then fails as cancelled.
 * Each write is sent in two parts, so it is still running while it is listed and cancelled.
 */
package kd.bos.olap.server.runtime

import kd.bos.olap.OlapProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ExecutingSessionsIT {
    /** Its own server: without the transaction log a write reads its body while it runs, so a slow body keeps it running. */
    @Test
    fun `a running write is listed with its session and task, and each cancel route stops it`() {
        OlapProcess().use { p ->
            p.start()
            // The value returned by setAdminPassword serves as the client's authorization.
            val c = Client(p, p.setAdminPassword())
            val cube = "rtRunning"
            c.createCube(cube)
            val byCube = mapOf("cubeName" to cube)
            for (route in listOf("cancelSingleTask", "cancelExecuting", "cancelCubeTasks")) {
                val w = StreamedWrite(c, cube)
                w.lines("a\t1")
                // Waits until the task center lists the write's task, whose partition and task ids
                // the first cancel route needs.
                val task = poll { json.readTree(c.ok("/dbmanage/getCubeTaskCenter", headers = byCube)).firstOrNull() }
                val session = json.readTree(c.ok("/dbmanage/getExecutingSessions", headers = byCube)).single()
                assertEquals(cube, session["currentCommand"]["cubeName"].asText(), session.toString())
                assertEquals(Client.WRITE_HEAD, session["currentCommand"]["commandStr"].asText())
                assertEquals("WriteTransaction", session["currentTransactionItem"]["type"].asText())
                c.ok("/dbmanage/$route", headers = when (route) {
                    "cancelSingleTask" -> byCube + mapOf("partitionId" to task["partitionId"].asText(), "taskId" to task["taskId"].asText())
                    "cancelExecuting" -> mapOf("sessionId" to session["id"].asText())
                    else -> byCube
                })
                // the write checks for a cancel every 1024 lines
                w.lines(*Array(1100) { "b$it\t1" })
                val (status, answer) = w.end()
                assertEquals(500, status, "$route: $answer")
                assertTrue(answer.contains("cancelled"), answer)
            }
            // No cancelled write left any cells, and no task or session remains for the cube.
            assertEquals("", c.query(cube, """{"dimensions":["D"],"measures":["M"]}"""))
            assertEquals("[]", c.ok("/dbmanage/getCubeTaskCenter", headers = byCube))
            assertEquals("[]", c.ok("/dbmanage/getExecutingSessions", headers = byCube))
        }
    }
}
