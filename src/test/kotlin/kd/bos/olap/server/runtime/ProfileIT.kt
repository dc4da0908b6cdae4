/*
 * Tests the server's profiling and slow-SQL endpoints under /dbmanage against a shared running
 * server. It also defines the helpers the other runtime tests use: a JSON mapper, a polling loop,
 * an authenticated HTTP Client and a StreamedWrite that sends a write body in flushed chunks. Each
 * test creates its own cube and switches profiling with header-only calls. It then runs writes and
 * queries through Client and reads back the profile chart, command text, CSV export or slow-SQL
 * rows, picking columns by position in the JSON arrays. Command ids read from the chart are fed
 * back as the commandId header, so later calls in a test depend on earlier ones.
 */
package kd.bos.olap.server.runtime

import com.fasterxml.jackson.databind.ObjectMapper
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kd.bos.olap.OlapProcess
import kd.bos.olap.Shared
import kotlin.test.Test
import kotlin.test.assertEquals

class ProfileIT {
    private val c = Client(Shared.server, Shared.admin)
    /**
     * Filters D to member a, so after the cells a=1 and b=2 are written only "a\t1\n" comes back.
     */
    private val query = """{"dimensions":["D"],"measures":["M"],"filters":{"D":["a"]},"excludeDynamicCalcResult":false}"""

    /**
     * Cube and command id travel as headers, not in the body; ok makes any non-200 answer fail the
     * test.
     */
    private fun profile(cube: String, path: String, commandId: String = "0") =
        c.ok("/dbmanage/$path", headers = mapOf("cubeName" to cube, "commandId" to commandId))

    /** The (command type, command id) rows of the profile chart. */
    private fun rows(cube: String, commandId: String = "0") =
        json.readTree(profile(cube, "getProfile", commandId))["command"]["data"].map { it[1].asText() to it[2].asLong() }

    /** Headers of a slow-SQL request over yesterday to tomorrow. */
    private fun window(cube: String?, top: Int) = mapOf("top" to "$top", "hours" to "0",
        "startTime" to LocalDate.now().minusDays(1).toString(), "endTime" to LocalDate.now().plusDays(1).toString()) +
            (if (cube == null) emptyMap() else mapOf("cubeName" to cube))

    /**
     * Rows are left as JSON arrays: column 1 is the command type and column 9 is read as a long
     * that the tests expect in descending order.
     */
    private fun slowSql(cube: String, top: Int) = json.readTree(c.ok("/dbmanage/getSlowSql", headers = window(cube, top)))["command"]["data"]

    @Test
    fun `a profiled cube records its commands and gives them back as chart, command text and CSV`() {
        val cube = "rtProfile"
        c.createCube(cube)
        // A new cube starts with profiling off, and startProfile answers "true" when it switches
        // it on.
        assertEquals("false", profile(cube, "getProfileState"))
        assertEquals("true", profile(cube, "startProfile"))
        assertEquals("true", profile(cube, "getProfileState"))
        c.write(cube, "a\t1", "b\t2")
        assertEquals("a\t1\n", c.query(cube, query))
        val rows = rows(cube)
        // Only the write and the query appear, in the order they ran; the profile calls themselves
        // are not recorded as commands.
        assertEquals(listOf("cube:write", "cube:query"), rows.map { it.first })
        val queryId = rows[1].second
        // Compared as JSON trees, so spacing and key order in the stored command text do not
        // matter.
        assertEquals(json.readTree(query), json.readTree(profile(cube, "getProfileCommand", "$queryId")))
        // The export begins with a U+FEFF byte order mark, which is stripped. Its three non-blank
        // lines are a header, the write and the query.
        val csv = profile(cube, "exportProfile").removePrefix("\uFEFF").lines().filter { it.isNotBlank() }
        assertEquals(3, csv.size, csv.toString())
        // Columns 1 and 2 are command type and command id, the order in which exportTableArray
        // lays out a row.
        assertEquals(listOf("cube:query", "$queryId"), csv[2].split(",").subList(1, 3))
    }

    @Test
    fun `each profiling window shows only its own commands, from the asked id on`() {
        val cube = "rtProfileWindow"
        c.createCube(cube)
        profile(cube, "startProfile")
        c.query(cube, query)
        c.query(cube, query)
        val first = rows(cube)
        assertEquals(2, first.size, first.toString())
        // The commandId header is an inclusive lower bound: asking from the second row's id
        // returns only that row.
        assertEquals(first.drop(1), rows(cube, "${first[1].second}"))
        assertEquals("true", profile(cube, "stopProfile"))
        assertEquals("false", profile(cube, "getProfileState"))
        // Stopping profiling keeps what was recorded, so the chart is unchanged.
        assertEquals(first, rows(cube))
        // This query runs with profiling off and takes no id. The write recorded after the restart
        // gets the second query's id plus one; if that id was 7, the write gets 8. The new window
        // shows only this write.
        c.query(cube, query)
        profile(cube, "startProfile")
        c.write(cube, "a\t1")
        assertEquals(listOf("cube:write" to first[1].second + 1), rows(cube))
    }

    @Test
    fun `the slowest distinct commands are listed and exported, each command once`() {
        val cube = "rtSlow"
        c.createCube(cube)
        profile(cube, "startProfile")
        c.write(cube, "a\t1", "b\t2")
        c.query(cube, query)
        c.query(cube, query)
        // With no dimensions the query sums M over both cells: 1 + 2 = 3.
        assertEquals("3\n", c.query(cube, """{"dimensions":[],"measures":["M"]}"""))
        val all = slowSql(cube, 10)
        // Four commands ran, but two queries share the same text and are counted once. Sorting the
        // types makes the check independent of list order.
        assertEquals(listOf("cube:query", "cube:query", "cube:write"), all.map { it[1].asText() }.sorted())
        val ends = all.map { it[9].asLong() }
        assertEquals(ends.sortedDescending(), ends)
        // top=1 keeps only the first row of the full list.
        assertEquals(listOf(ends[0]), slowSql(cube, 1).map { it[9].asLong() })
        val csv = c.ok("/dbmanage/exportSlowSql", headers = window(cube, 10)).lines().filter { it.isNotBlank() }
        assertEquals(4, csv.size, csv.toString())
        // Without a cubeName header the export covers every cube, so rows are picked by the cube
        // name in their last column.
        val olap = c.ok("/dbmanage/exportSlowSql", headers = window(null, 1000)).lines().filter { it.endsWith(",$cube") }
        assertEquals(3, olap.size, olap.toString())
    }

    @Test
    fun `a command slower than slowQueryTime is recorded while profiling is off`() {
        val cube = "rtSlowWrite"
        c.createCube(cube)
        // Building StreamedWrite already opens the request and sends the header line.
        val w = StreamedWrite(c, cube)
        w.lines("a\t1")
        // Keeps the write open for 1.5 s, which the test relies on to go over slowQueryTime.
        Thread.sleep(1500)
        assertEquals(200, w.end().first)
        c.query(cube, query)
        assertEquals("false", profile(cube, "getProfileState"))
        // Only the slow write is listed: the fast query is not, and profiling was never on.
        assertEquals(listOf("cube:write"), slowSql(cube, 10).map { it[1].asText() })
    }
}

internal val json = ObjectMapper()

/**
 * Calls what every 20 ms until it gives a non-null value and returns that value. After the
 * deadline, 20 s by default, it throws IllegalStateException("timed out"). The deadline is checked
 * only after a failed try, so what always runs at least once.
 */
internal fun <T : Any> poll(seconds: Long = 20, what: () -> T?): T {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (true) {
        what()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** A client of the HTTP API with one user's Basic authorization, on cubes of dimension D and measure M. */
internal class Client(val p: OlapProcess, val auth: String) {
    /**
     * Caller headers are added after the defaults in the map sum, so they replace Authorization or
     * ClientVersion when given.
     */
    fun call(path: String, body: String? = null, headers: Map<String, String> = emptyMap(), type: String = "application/json") =
        p.post(path, body, mapOf("Authorization" to auth, "ClientVersion" to "2.1") + headers, type)

    /**
     * The failure message holds the path and the whole response, so a failing call shows what the
     * server answered.
     */
    fun ok(path: String, body: String? = null, headers: Map<String, String> = emptyMap(), type: String = "application/json"): String {
        val r = call(path, body, headers, type)
        assertEquals(200, r.status, "$path: $r")
        return r.text
    }

    /**
     * The cube name goes both in the metadata body and in the cubeName header.
     */
    fun createCube(cube: String) = ok("/httpolap/updateMetadata",
        """{"metadataType":"Cube","action":"create","name":"$cube","dimensions":["D"],"measures":["M"]}""", mapOf("cubeName" to cube))

    /**
     * The plain-text body is the header line followed by one cell per line, each cell given as
     * "member\tvalue".
     */
    fun write(cube: String, vararg cells: String) =
        ok("/httpolap/write", (listOf(WRITE_HEAD) + cells).joinToString("\n"), mapOf("cubeName" to cube), "text/plain")

    fun query(cube: String, command: String) = ok("/httpolap/query", command, mapOf("cubeName" to cube))

    companion object {
        const val WRITE_HEAD = """{"dimensions":["D"],"measures":["M"]}"""
    }
}

/** A write whose body the test streams line by line while the server runs it (chunked, each flush sent at once). */
internal class StreamedWrite(c: Client, cube: String) {
    private val connection = (URL("${c.p.base}/bos-olap-webserver/httpolap/write").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        // Chunked mode with the default chunk length sends the body as it is written instead of
        // buffering it whole. This lets the server start the write while the test still holds the
        // body open.
        setChunkedStreamingMode(0)
        mapOf("Authorization" to c.auth, "cubeName" to cube, "ClientVersion" to "2.1", "Content-Type" to "text/plain")
            .forEach { (k, v) -> setRequestProperty(k, v) }
    }
    /**
     * Taking the output stream connects, so the request starts as soon as the object is built.
     */
    private val body = connection.outputStream

    init {
        lines(Client.WRITE_HEAD)
    }

    /**
     * Each line gets a trailing newline, and flush pushes the chunk out at once.
     */
    fun lines(vararg lines: String) = body.run { write(lines.joinToString("") { "$it\n" }.toByteArray()); flush() }

    /** Ends the body and gives the status and the answer. */
    fun end(): Pair<Int, String> {
        // Closing the body ends the chunked request; responseCode then blocks until the answer
        // arrives.
        body.close()
        val status = connection.responseCode
        // For statuses of 400 and up the answer is read from errorStream, since inputStream throws
        // for them.
        return status to String((if (status < 400) connection.inputStream else connection.errorStream).readBytes())
    }
}
