/*
 * Checks that a CSV export of a query and a CSV import agree, and which request headers steer an
 * import. export posts a query command and returns the CSV text. import posts a CSV body with
 * fileName set to data.csv, and a header passed in can replace that because later map entries win.
 */
package kd.bos.olap.server.data

import kotlin.test.Test
import kotlin.test.assertEquals

class ImportExportIT {
    private val dims = listOf("D1", "D2")
    private val measures = listOf("Amount", "Label")

    private fun export(cube: String, filters: Map<String, List<String>> = emptyMap()) =
        ok(call("/dbmanage/export", mapOf("queryCommand" to mapOf("dimensions" to dims, "measures" to measures, "filters" to filters)), cube))

    private fun import(cube: String, csv: String, vararg headers: Pair<String, String>) =
        call("/dbmanage/import", csv, cube, headers = mapOf("fileName" to "data.csv") + headers, type = "text/csv")

    @Test
    fun `an exported query is a CSV that imports into another cube`() {
        createCube("ie_source", dims, measures)
        createCube("ie_target", dims, measures)
        ok(write("ie_source", dims, measures, "a\tp\t1.5\thello", "b\tq\t-2\t"))
        val csv = export("ie_source")
        // The export starts with a byte order mark and puts measures before dimensions. It wraps a
        // text measure in doubled quotes and leaves an empty value empty.
        assertEquals("\uFEFFAmount,Label,D1,D2\n1.5,\"\"\"hello\"\"\",a,p\n-2,,b,q\n", csv)
        assertEquals("true", ok(import("ie_target", csv)))
        assertEquals(csv, export("ie_target"))
        assertEquals("", export("ie_target", mapOf("D1" to listOf("none"))))
    }

    @Test
    fun `an import takes its measure columns, markers and checks from the request`() {
        createCube("ie_rules", dims, measures)
        ok(write("ie_rules", dims, measures, "a\tp\t1\tx", "b\tp\t2\ty"))
        fails(import("ie_rules", "Amount,D1,D2\n1,a,p\n", "fileName" to "data.txt"), "only support csv")
        // #undefined clears a value and #ignore keeps it, so member a ends with an empty Amount
        // and Label still x.
        assertEquals("true", ok(import("ie_rules", "Amount,Label,D1,D2\n#undefined,#ignore,a,p\n7,\"\"\"z\"\"\",b,p\n")))
        val after = "\uFEFFAmount,Label,D1,D2\n,\"\"\"x\"\"\",a,p\n7,\"\"\"z\"\"\",b,p\n"
        assertEquals(after, export("ie_rules"))
        fails(import("ie_rules", "Amount,D1,D2\nten,a,p\n"), "In wrong format")
        // A measureSize of 2 against a body with one measure column is refused with status 500.
        assertEquals(500, import("ie_rules", "Amount,D1,D2\n3,a,p\n", "measureSize" to "2").status)
        // With disallowInvalidData set, the unknown member named new fails the import, and the
        // export below is unchanged.
        fails(import("ie_rules", "Amount,D1,D2\n3,new,p\n", "disallowInvalidData" to "true"), "new")
        assertEquals(after, export("ie_rules"))
    }
}
