/*
 * Tests the /httpolap/function route and the routes around it: the function catalogue, the contact
 * note, configuration items and the transaction log. function posts a function name with a map of
 * parameters, optionally for a cube and under another authorization, and result parses a
 * successful answer as JSON. Several answers carry a JSON document as a string inside a field, so
 * those tests parse twice. Configuration items are set through a web console login, because
 * setConfigItem reads the subject that the console's filter binds.
 */
package kd.bos.olap.server.data

import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import kd.bos.olap.OlapProcess
import kd.bos.olap.Shared
import kd.bos.olap.server.accounts.mdd
import kd.bos.olap.server.accounts.token
import kd.bos.olap.server.accounts.webLogin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FunctionsIT {
    /**
     * The parameters become a JSON object of string values, and a given cube is sent as the
     * cubeName header by call.
     */
    private fun function(name: String, cube: String? = null, auth: String = Shared.admin, vararg parameters: Pair<String, String>) =
        call("/httpolap/function", mapOf("name" to name, "parameters" to mapOf(*parameters)), cube, auth)

    private fun result(name: String, cube: String? = null, vararg parameters: Pair<String, String>): JsonNode =
        json.readTree(ok(function(name, cube, Shared.admin, *parameters)))

    @Test
    fun `the function catalogue lists every registered function and its parameters`() {
        // containsAll lets the catalogue hold more functions than these seven.
        val names = json.readTree(ok(call("/dbmanage/getFunctionDefines", null))).map { it["name"].asText() }
        assertTrue(names.containsAll(listOf("getMetadataNames", "queryConcatMeInfo", "getJettyPerformanceInfo", "getConfigItems",
            "setConfigItem", "queryTransactionCommandInfo", "queryTransactionTraceInfo")), names.toString())
        // getFunctionInfo takes the bare function name as a text body, and the test expects the
        // parameters in this exact order.
        val info = json.readTree(ok(call("/dbmanage/getFunctionInfo", "queryTransactionTraceInfo", type = "text/plain")))
        assertEquals(listOf("cellKey", "measureName", "nextToken", "deadlineTime", "limit"), info["parameters"].map { it["name"].asText() })
    }

    @Test
    fun `a saved contact note is read back, cut to 64 Ki characters`() {
        assertEquals("true", ok(call("/httpolap/saveConcatMe", "Call the desk, ext. 42", type = "text/plain")))
        assertEquals("Call the desk, ext. 42", result("queryConcatMeInfo")["content"].asText())
        // 70,000 characters are sent, and both the read-back note and the stored file are cut to
        // 65,536 characters, which is 64 Ki.
        ok(call("/httpolap/saveConcatMe", "x".repeat(70_000), type = "text/plain"))
        assertEquals(65_536, result("queryConcatMeInfo")["content"].asText().length)
        assertEquals(65_536L, File(Shared.server.root, "ConcatMe.txt").length())
    }

    @Test
    fun `config items are listed, and only the admin sets them in web xml`() {
        // The pool figures come back as a JSON string inside result, hence the second readTree.
        val pool = json.readTree(result("getJettyPerformanceInfo")["result"].asText())
        assertEquals(200, pool["maximum_number_of_threads_in_the_pool"].asInt())
        // Finds an item by its exact name in the getConfigItems list; first throws if no item has
        // that name.
        fun item(name: String) = json.readTree(result("getConfigItems")["result"].asText()).first { it["name"].asText() == name }
        // setConfigItem asks for the subject that the web console's filter binds.
        fun set(token: String, name: String, value: String) = Shared.server.mdd("/httpolap/function", token, "ClientVersion" to "2.1",
            type = "application/json", body = json.writeValueAsString(mapOf("name" to "setConfigItem", "parameters" to mapOf("name" to name, "userDefinedValue" to value))))
        // The admin logs in to the web console with the process's admin password, and that token
        // is what set sends.
        val admin = token(Shared.server.webLogin("admin", OlapProcess.ADMIN_PASSWORD))
        // The item is named in capitals here but found as maxPerformanceLogHistory below, so the
        // server matches item names regardless of case.
        assertEquals("45", json.readTree(json.readTree(ok(set(admin, "MAXPERFORMANCELOGHISTORY", "45")))["result"].asText())["userDefinedValue"].asText())
        assertEquals("45", item("maxPerformanceLogHistory")["userDefinedValue"].asText())
        val webXml = File(Shared.server.root, "conf/web.xml")
        // The value is written into conf/web.xml as the param-value that follows the item's
        // param-name, with any whitespace allowed between them.
        assertTrue(Regex("maxPerformanceLogHistory</param-name>\\s*<param-value>45<").containsMatchIn(webXml.readText()))
        user("td_fnreader", "reader")
        // A reader's token is refused, and none of the refusals below changes the value, which
        // stays at 45.
        fails(set(token(Shared.server.webLogin("td_fnreader", "Pw#td_fnreader1")), "maxPerformanceLogHistory", "9"), "Only the admin may change configuration items.")
        fails(set(admin, "noSuchItem", "9"), "The configuration item does not exist.")
        fails(set(admin, "maxPerformanceLogHistory", "4\n5"), "The value must not contain line breaks.")
        fails(set(admin, "maxPerformanceLogHistory", "1".repeat(513)), "The value is longer than 512 characters.")
        assertEquals("45", item("maxPerformanceLogHistory")["userDefinedValue"].asText())
        // A blank value clears the user-defined value: the field leaves the catalogue and the
        // parameter leaves web.xml.
        ok(set(admin, "maxPerformanceLogHistory", " "))
        assertNull(item("maxPerformanceLogHistory")["userDefinedValue"])
        assertTrue(!webXml.readText().contains("maxPerformanceLogHistory"))
    }

    @Test
    fun `the transaction log gives the commands of a cube and the history of a cell`() {
        createCube("fn_log", listOf("D"), listOf("M"))
        ok(write("fn_log", listOf("D"), listOf("M"), "a\t1", "b\t8"))
        ok(write("fn_log", listOf("D"), listOf("M"), "a\t3"))
        // Ids 1, 2 and 3 are the cube's creation and its two writes. Asking for 1, 3 and 9 gives
        // one entry per id, in order, with an empty string for 9, which names no transaction.
        val commands = result("queryTransactionCommandInfo", "fn_log", "transactionIds" to "[1,3,9]")["commands"].asText()
        // The creation command carries more than the cube's name, so only its "name" pair is
        // compared; the entry for the second write is that write's header line.
        assertEquals(listOf("\"name\":\"fn_log\"", "{\"dimensions\":[\"D\"],\"measures\":[\"M\"]}", ""),
            json.readTree(commands).mapIndexed { i, c -> if (i == 0) Regex("\"name\":\"[^\"]*\"").find(c.asText())!!.value else c.asText() })
        fails(function("queryTransactionCommandInfo", null, Shared.admin, "transactionIds" to "[1]"), "The cube name is empty.")
        fails(function("queryTransactionCommandInfo", "fn_log", Shared.admin, "transactionIds" to ""), "The transaction ids are empty.")
        fails(function("queryTransactionCommandInfo", "fn_log", Shared.admin, "transactionIds" to "one"), "The transaction ids must be a JSON array of numbers.")

        val trace = arrayOf("cellKey" to "{\"D\":\"a\"}", "measureName" to "M", "deadlineTime" to "2000-01-01 00:00:00")
        val all = result("queryTransactionTraceInfo", "fn_log", *trace)
        // The history is newest first: transaction 3 set a to 3 and transaction 2 set it to 1,
        // while the creation adds no entry.
        assertEquals(listOf(3L to 3, 2L to 1), json.readTree(all["history"].asText()).map { it["transactionId"].asLong() to it["value"].asInt() })
        // With limit 1 each page holds one entry, and sending back its nextToken with the same
        // parameters gives the next page.
        val first = result("queryTransactionTraceInfo", "fn_log", *trace, "limit" to "1")
        assertEquals(listOf(3L), json.readTree(first["history"].asText()).map { it["transactionId"].asLong() })
        val next = result("queryTransactionTraceInfo", "fn_log", *trace, "limit" to "1", "nextToken" to first["nextToken"].asText())
        assertEquals(listOf(2L), json.readTree(next["history"].asText()).map { it["transactionId"].asLong() })
        // mapOf keeps the last value of a repeated key, so each pair added after trace replaces
        // the trace's value for that key.
        fails(function("queryTransactionTraceInfo", "fn_log", Shared.admin, *trace, "limit" to "1001"), "The limit 1001 is outside 0 to 1000.")
        fails(function("queryTransactionTraceInfo", "fn_log", Shared.admin, *trace, "deadlineTime" to "2000-01-01"), "The deadline time is not a valid time.")
        fails(function("queryTransactionTraceInfo", "fn_log", Shared.admin, *trace, "cellKey" to "D=a"), "The cell key must be a JSON object or array.")
        // 0..64 gives 65 objects, one more than the 64 allowed.
        val many = (0..64).joinToString(",", "[", "]") { "{\"D\":\"m$it\"}" }
        fails(function("queryTransactionTraceInfo", "fn_log", Shared.admin, *trace, "cellKey" to many), "The cell key has more than 64 members.")
    }
}
