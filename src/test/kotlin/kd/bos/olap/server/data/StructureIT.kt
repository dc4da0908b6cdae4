/*
 * Tests the routes that describe cubes: the cube structure, a member search in one dimension, a
 * cube search with row counts, and moving dimensions between dynamic calc and dynamic calc and
 * store. members and rowCount both work on st_cube, which the first test creates.
 */
package kd.bos.olap.server.data

import kotlin.test.Test
import kotlin.test.assertEquals

class StructureIT {
    private fun members(text: String) =
        json.readTree(ok(call("/dbmanage/dimension?text=$text", null, "st_cube", headers = mapOf("dimName" to "City")))).map { it.asText() }

    private fun rowCount(language: String) =
        ok(call("/dbmanage/getCubeRowCount", null, "st_cube", headers = mapOf("Accept-Language" to language)))

    @Test
    fun `the structure, member search, cube search and row count describe the cubes`() {
        createCube("st_cube", listOf("City", "Year"), listOf("Amount"))
        val cities = listOf("Aberdeen", "bern", "Oslo", "Berlin")
        // Four city rows plus 12,341 Oslo rows with distinct years give 12,345 cells, the count
        // the searches below report.
        ok(write("st_cube", listOf("City", "Year"), listOf("Amount"), *(cities.map { "$it\t2020\t1" } + (1..12341).map { "Oslo\ty$it\t1" }).toTypedArray()))
        val structure = structure("st_cube")
        assertEquals(listOf("City", "Year"), structure["dimensions"].map { it["name"].asText() })
        assertEquals(listOf("Amount"), structure["measures"].map { it.asText() })
        // An empty search gives ALL, then the members in the order they were written.
        assertEquals(listOf("ALL") + cities, members(""))
        // The search text "ber lin" finds these three members in this order, and not Oslo.
        assertEquals(listOf("Berlin", "bern", "Aberdeen"), members("ber%20lin"))
        val found = json.readTree(ok(call("/dbmanage/searchCubes", "st_c", type = "text/plain")))
        assertEquals(listOf("st_cube" to "12345"), found.map { it["name"].asText() to it["rowCount"].asText() })
        // The row count is grouped for the Accept-Language: in threes for en and in fours for zh.
        assertEquals("12,345", rowCount("en"))
        assertEquals("1,2345", rowCount("zh"))
    }

    @Test
    fun `dimensions move between dynamic calc and dynamic calc and store`() {
        createCube("st_dc", listOf("Y", "P", "C"), listOf("M"))
        fun exchange(dc: String, dcs: String) =
            call("/dbmanage/exchangeDCAndDCS", null, "st_dc", headers = mapOf("toDynamicCalcDims" to dc, "toDynamicCalcAndStoreDims" to dcs))
        fun dims() = ok(call("/dbmanage/getDynamicCalcDimensions", null, "st_dc"))
        assertEquals("{\"dynamicCalcDims\":[],\"dynamicCalcAndStoreDims\":[]}", dims())
        assertEquals("true", ok(exchange("Y,P", "")))
        assertEquals("{\"dynamicCalcDims\":[\"Y\",\"P\"],\"dynamicCalcAndStoreDims\":[]}", dims())
        // Moving P to dynamic calc and store takes it out of the dynamic calc list, and C joins
        // that list after Y.
        assertEquals("true", ok(exchange("C", "P")))
        assertEquals("{\"dynamicCalcDims\":[\"Y\",\"C\"],\"dynamicCalcAndStoreDims\":[\"P\"]}", dims())
        fails(exchange("", " "), "Parameters all is blank, please specify dimensions.")
        // The unknown dimension Q fails the whole exchange and leaves both lists as they were.
        fails(exchange("Q", "Y"), "Q")
        assertEquals("{\"dynamicCalcDims\":[\"Y\",\"C\"],\"dynamicCalcAndStoreDims\":[\"P\"]}", dims())
    }
}
