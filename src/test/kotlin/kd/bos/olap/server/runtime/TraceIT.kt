/*
 * Subscribes to a cube's command trace over a WebSocket at /olapTrace/<cube> and checks the JSON
 * command logs the server pushes. The inner Trace class parses each complete text message into a
 * queue. The listener thread fills that queue and the test thread drains it. Its constructor
 * blocks until a warm-up query's log arrives, so the subscription is known to be live, and next()
 * skips warm-up logs. Tests then run commands through the shared HTTP Client and compare fields of
 * the logs that follow.
 */
package kd.bos.olap.server.runtime

import com.fasterxml.jackson.databind.JsonNode
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kd.bos.olap.Shared
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TraceIT {
    private val c = Client(Shared.server, Shared.admin)
    private val warmUp = """{"dimensions":["D"],"measures":["M"],"filters":{"D":["warm"]},"excludeDynamicCalcResult":false}"""

    /** Traces [cube] over the WebSocket: [next] gives the next command log, warm-up queries left out. */
    private inner class Trace(cube: String) : AutoCloseable {
        private val logs = LinkedBlockingQueue<JsonNode>()
        private val ws: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI.create("ws://127.0.0.1:${Shared.server.port}/bos-olap-webserver/olapTrace/$cube"), object : WebSocket.Listener {
                // A message may arrive in several onText calls; fragments pile up here until last
                // is true, and only then is the text parsed and cleared.
                val text = StringBuilder()
                override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    text.append(data)
                    if (last) logs.add(json.readTree(text.toString())).also { text.setLength(0) }
                    // Asks for one more message. Without this call the WebSocket stops delivering
                    // after the first one.
                    ws.request(1)
                    return null
                }
            }).get(10, TimeUnit.SECONDS)

        init {
            // the trace is live once a warm-up query comes back
            poll {
                // Retries until a log arrives, waiting up to 200 ms after each warm-up query. Logs
                // of extra warm-ups stay queued and are dropped later by next().
                c.query(cube, warmUp)
                logs.poll(200, TimeUnit.MILLISECONDS)
            }
        }

        /**
         * Waits up to poll's 20 s for the next log whose command text is not the warm-up query.
         */
        fun next(): JsonNode = poll { logs.poll(200, TimeUnit.MILLISECONDS)?.takeUnless { it["commandStr"].asText() == warmUp } }

        override fun close() {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS)
        }
    }

    @Test
    fun `a command on a traced cube arrives over the WebSocket as a command log`() {
        val cube = "rtTrace"
        c.createCube(cube)
        c.write(cube, "a\t1")
        val query = """{"dimensions":["D"],"measures":["M"],"filters":{"D":["a"]},"excludeDynamicCalcResult":false}"""
        Trace(cube).use { trace ->
            c.query(cube, query)
            val log = trace.next()
            assertEquals(cube, log["cubeName"].asText())
            assertEquals("true", log["returnStr"].asText())
            assertEquals(query, log["commandStr"].asText())
            // startDate must be digits in the shape dddd-dd-dd dd:dd:dd.
            assertTrue(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d").matches(log["startDate"].asText()), log.toString())
        }
    }

    @Test
    fun `a trace carries failures, cuts long commands and leaves other cubes out`() {
        val cube = "rtTraceRules"
        c.createCube(cube)
        c.createCube("rtUntraced")
        Trace(cube).use { trace ->
            assertEquals(500, c.call("/httpolap/query", """{"dimensions":["D"],"measures":["X"]}""", mapOf("cubeName" to cube)).status)
            // This query goes to an untraced cube. The next log after the failure must be the long
            // command, which shows this query's log was never delivered.
            c.query("rtUntraced", warmUp.replace("warm", "other"))
            // 2000 filter members make the command text long enough to be cut in the log.
            val members = (1..2000).joinToString(",") { "\"m$it\"" }
            val long = """{"dimensions":["D"],"measures":["M"],"filters":{"D":[$members]},"excludeDynamicCalcResult":false}"""
            c.query(cube, long)
            val failed = trace.next()
            // For a failed command, returnStr holds a JSON object whose message mentions X.
            assertTrue(json.readTree(failed["returnStr"].asText())["message"].asText().contains("X"), failed.toString())
            val cut = trace.next()
            assertEquals(cube, cut["cubeName"].asText())
            // The logged text keeps the first 10208 characters and the last 32, joined by " ... ".
            assertEquals(long.take(10208) + " ... " + long.takeLast(32), cut["commandStr"].asText())
        }
    }
}
