/*
 * Tests writing cells and reading them back by query, the compression of query answers, write
 * permission by role, and the computing command. A write may name the dimensions in any order. A
 * query answers one row per cell: the members in the asked order, then the values, separated by
 * tabs.
 */
package kd.bos.olap.server.data

import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import net.jpountz.lz4.LZ4BlockInputStream

class WriteQueryIT {
    private val dims = listOf("Year", "City")

    @Test
    fun `written cells are read back by a query`() {
        createCube("wq_cube", dims, listOf("Amount"))
        // City comes before Year here, the reverse of the cube's order, yet the query still
        // returns Year first.
        assertEquals("true", ok(write("wq_cube", listOf("City", "Year"), listOf("Amount"), "Rome\t2020\t10", "Oslo\t2020\t5", "Rome\t2021\t7")))
        assertEquals(setOf("2020\tRome\t10", "2020\tOslo\t5", "2021\tRome\t7"), query("wq_cube", dims, listOf("Amount")))
        assertEquals(setOf("Rome\t10", "Oslo\t5"), query("wq_cube", listOf("City"), listOf("Amount"), mapOf("Year" to listOf("2020"))))
    }

    @Test
    fun `a query is compressed as Accept-Encoding asks when the client version allows it`() {
        createCube("wq_zip", dims, listOf("Amount", "Count"))
        ok(write("wq_zip", dims, listOf("Amount", "Count"), "2020\tRome\t10\t1", "2021\tOslo\t5\t2"))
        val expected = "2020\tRome\t10\n2021\tOslo\t5\n"
        val select = mapOf("dimensions" to dims, "measures" to listOf("Amount"))
        // Sends the query with the given client version and Accept-Encoding, and matches the
        // Content-Encoding header regardless of case. It returns that header, or an empty string,
        // then a colon, then the body as decoded by decode.
        fun ask(version: String, encoding: String, decode: (InputStream) -> InputStream, body: Any = select): String {
            val r = call("/httpolap/query", body, "wq_zip", headers = mapOf("Accept-Encoding" to encoding, "ClientVersion" to version))
            assertEquals(200, r.status, r.toString())
            val code = r.headers.entries.firstOrNull { it.key.equals("Content-Encoding", true) }?.value?.first()
            return (code ?: "") + ":" + decode(r.bytes.inputStream()).readBytes().toString(Charsets.UTF_8)
        }
        // From this list deflate is chosen, and br is passed over.
        assertEquals("deflate:$expected", ask("2.1", "br, deflate, gzip", ::InflaterInputStream))
        // An empty client version still gets gzip, while version 2.0 below gets no compression.
        assertEquals("gzip:$expected", ask("", "gzip", ::GZIPInputStream))
        assertEquals("lz4:$expected", ask("2.1", "lz4", ::LZ4BlockInputStream))
        assertEquals(":$expected", ask("2.0", "gzip", { it }))
        // Neither LZ4 in capitals nor gzip;q=1 is taken, so the answer comes back plain.
        assertEquals(":$expected", ask("2.1", "br, LZ4, gzip;q=1", { it }))
        val both = select + ("measures" to listOf("Amount", "Count"))
        // A query of two measures is refused unless excludeDynamicCalcResult is true; with it,
        // each row carries both values.
        fails(call("/httpolap/query", both, "wq_zip"), "A query of several measures must exclude dynamic calculation results.")
        assertEquals(":2020\tRome\t10\t1\n2021\tOslo\t5\t2\n", ask("2.1", "", { it }, both + ("excludeDynamicCalcResult" to true)))
    }

    @Test
    fun `only a user whose roles grant cube write may write`() {
        createCube("wq_perm", listOf("D"), listOf("M"))
        ok(write("wq_perm", listOf("D"), listOf("M"), "a\t1"))
        val reader = user("td_reader", "reader")
        val writer = user("td_writer", "writer")
        // The reader may not write but may still query, and the writer's value replaces 1.
        fails(write("wq_perm", listOf("D"), listOf("M"), "a\t2", auth = reader), "Permission denied.")
        assertEquals("a\t1", ok(call("/httpolap/query", mapOf("dimensions" to listOf("D"), "measures" to listOf("M")), "wq_perm", reader)).trim())
        assertEquals("true", ok(write("wq_perm", listOf("D"), listOf("M"), "a\t3", auth = writer)))
        assertEquals(setOf("a\t3"), query("wq_perm", listOf("D"), listOf("M")))
    }

    @Test
    fun `computing sets a measure to the sum of its sources on the filtered cells`() {
        createCube("wq_calc", listOf("D"), listOf("A", "B", "S"))
        // S is empty for p and q and holds 9 for r, whose B is empty.
        ok(write("wq_calc", listOf("D"), listOf("A", "B", "S"), "p\t1\t2\t", "q\t3\t4\t", "r\t5\t\t9"))
        val calc = mapOf("measure" to "S", "sources" to listOf("A", "B"), "filters" to mapOf("D" to listOf("p", "r")))
        assertEquals("true", ok(call("/httpolap/computing", calc, "wq_calc")))
        // Only p and r are computed: p becomes 1 plus 2, and r becomes 5, replacing 9. q's S stays
        // empty, so the query leaves q out.
        assertEquals(setOf("p\t3", "r\t5"), query("wq_calc", listOf("D"), listOf("S")))
        // An unknown source X fails the command and leaves S as it was.
        fails(call("/httpolap/computing", calc + ("sources" to listOf("A", "X")), "wq_calc"), "X")
        assertEquals(setOf("p\t3", "r\t5"), query("wq_calc", listOf("D"), listOf("S")))
    }
}
