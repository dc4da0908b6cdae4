/*
 * Holds the helpers shared by the data tests, and tests metadata commands. call sends each request
 * as a 2.1 client under the admin's authorization unless another is given, and puts a given cube
 * name in a header. ok and fails accept status 200, or a 500 whose JSON message contains the text.
 * meta, write, query and structure build their requests on top of call. The tests create and drop
 * a cube with its dimensions and members, run batches of metadata and computing commands, and keep
 * a sandbox's writes apart from its cube.
 */
package kd.bos.olap.server.data

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import kd.bos.olap.OlapProcess
import kd.bos.olap.Shared
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * One mapper, used by every data test both to read answers and to write bodies.
 */
internal val json = ObjectMapper()

/** A POST of a 2.1 client to the shared server, so a failed command answers 500 with the exception as JSON. */
internal fun call(path: String, body: Any?, cube: String? = null, auth: String = Shared.admin, headers: Map<String, String> = emptyMap(), type: String = "application/json") =
    Shared.server.post(path, if (body == null || body is String) body as String? else json.writeValueAsString(body),
        mapOf("Authorization" to auth, "ClientVersion" to "2.1") + (cube?.let { mapOf("cubeName" to it) } ?: emptyMap()) + headers, type)

/**
 * A failure message adds the last 4000 characters of the server's output, so the server-side cause
 * shows up in the test report.
 */
internal fun ok(r: OlapProcess.Response): String {
    assertEquals(200, r.status, "$r\n${Shared.server.out.takeLast(4000)}")
    return r.text
}

/**
 * The message only has to be contained, so callers can pass just a fragment such as a member name.
 */
internal fun fails(r: OlapProcess.Response, message: String) =
    assertTrue(r.status == 500 && json.readTree(r.text)["message"].asText().contains(message), r.toString())

/**
 * The extra pairs, such as dimensions, members or dimension, go into the same JSON object as
 * metadataType, action and name.
 */
internal fun meta(cube: String?, type: String, action: String, name: String, vararg more: Pair<String, Any>, headers: Map<String, String> = emptyMap(), auth: String = Shared.admin) =
    call("/httpolap/updateMetadata", mapOf("metadataType" to type, "action" to action, "name" to name) + more, cube, auth, headers)

/**
 * The answer must be true, so a failed creation stops the test right away.
 */
internal fun createCube(cube: String, dims: List<String>, measures: List<String>) =
    assertEquals("true", ok(meta(null, "Cube", "create", cube, "dimensions" to dims, "measures" to measures)))

/** Writes [lines] (members, then values, tab-separated) in the order of [dims] and [measures]. */
internal fun write(cube: String, dims: List<String>, measures: List<String>, vararg lines: String, auth: String = Shared.admin, headers: Map<String, String> = emptyMap()) =
    call("/httpolap/write", (listOf(json.writeValueAsString(mapOf("dimensions" to dims, "measures" to measures))) + lines).joinToString("\n"), cube, auth, headers, "text/plain")

/**
 * Blank lines are dropped and the rows compared as a set, so the order of rows doesn't matter.
 */
internal fun query(cube: String, dims: List<String>, measures: List<String>, filters: Map<String, List<String>> = emptyMap(), headers: Map<String, String> = emptyMap()): Set<String> =
    ok(call("/httpolap/query", mapOf("dimensions" to dims, "measures" to measures, "filters" to filters), cube, headers = headers)).lines().filter { it.isNotEmpty() }.toSet()

internal fun structure(cube: String): JsonNode = json.readTree(ok(call("/dbmanage/cubestructure", null, cube)))

/** Adds a user with [roles] of shiro.ini and gives its Basic authorization. */
internal fun user(name: String, roles: String): String {
    // The password is built from the name, so any test that logs in as a user made here rebuilds
    // it as Pw#<name>1.
    val password = "Pw#${name}1"
    assertEquals("true", ok(Shared.server.post("/account/addNormalAccount", null, mapOf("Authorization" to Shared.admin,
        "newUserName" to name, "newPassword" to password, "roles" to roles), "text/plain")))
    return OlapProcess.basic(name, password)
}

class MetadataIT {
    @Test
    fun `a cube, its dimensions and members are created and dropped`() {
        createCube("md_cube", listOf("D1"), listOf("M"))
        // Each cube gets a folder with its name under database in the server root.
        assertTrue(File(Shared.server.root, "database/md_cube").isDirectory)
        ok(meta("md_cube", "Dimension", "create", "D2", "members" to listOf("x", "y")))
        ok(meta("md_cube", "Member", "create", "a", "dimension" to "D1"))
        ok(meta("md_cube", "Member", "drop", "x", "dimension" to "D2"))
        val dims = structure("md_cube")["dimensions"]
        // Each dimension keeps its members in creation order: D1 gained a, and D2 lost x.
        assertEquals(listOf("D1" to listOf("a"), "D2" to listOf("y")), dims.map { d -> d["name"].asText() to d["members"].map { it.asText() } })
        ok(meta("md_cube", "Dimension", "drop", "D2"))
        assertEquals(1, structure("md_cube")["dimensions"].size())
        assertTrue(json.readTree(ok(call("/dbmanage/dbstructure", null)))["cubes"].any { it.asText() == "md_cube" })
        ok(meta("md_cube", "Cube", "drop", "md_cube"))
        assertFalse(json.readTree(ok(call("/dbmanage/dbstructure", null)))["cubes"].any { it.asText() == "md_cube" })
        assertFalse(File(Shared.server.root, "database/md_cube").exists())
    }

    @Test
    fun `a batch runs its metadata and computing commands in order and keeps the ones before a failure`() {
        createCube("md_batch", listOf("D"), listOf("A", "B", "S"))
        ok(write("md_batch", listOf("D"), listOf("A", "B"), "p\t1\t2", "q\t10\t"))
        val member = mapOf("type" to "metadata", "metadataType" to "Member", "action" to "create", "name" to "z", "dimension" to "D")
        val sum = mapOf("type" to "computing", "measure" to "S", "sources" to listOf("A", "B"))
        // There are two levels, the member creation first and the sum second; the sum sets S to A
        // plus B for each member.
        assertEquals("true", ok(call("/httpolap/batch", mapOf("levels" to listOf(mapOf("commands" to listOf(member)), mapOf("commands" to listOf(sum)))), "md_batch")))
        // p gets 1 plus 2, and q's empty B adds nothing, giving 10.
        assertEquals(setOf("p\t3", "q\t10"), query("md_batch", listOf("D"), listOf("S")))
        assertEquals(listOf("p", "q", "z"), structure("md_batch")["dimensions"][0]["members"].map { it.asText() })
        val w = member + ("name" to "w")
        val bad = sum + ("measure" to "Nope")
        // One level holds a valid member creation followed by a computing command on the unknown
        // measure Nope.
        val r = call("/httpolap/batch", mapOf("levels" to listOf(mapOf("commands" to listOf(w, bad)))), "md_batch")
        assertTrue(r.status == 500 && r.text.contains("Nope"), r.toString())
        // The batch answers 500, but the member w created before the failure stays.
        assertEquals(listOf("p", "q", "z", "w"), structure("md_batch")["dimensions"][0]["members"].map { it.asText() })
    }

    @Test
    fun `a sandbox keeps its changes apart, its commands are checked as cube query, and a command without sandbox support is refused`() {
        createCube("md_sandbox", listOf("D"), listOf("M"))
        ok(write("md_sandbox", listOf("D"), listOf("M"), "a\t1"))
        val reader = user("td_sbreader", "reader")
        // This sandBoxIdentity header sends the requests to sandbox s1.
        val sandbox = mapOf("sandBoxIdentity" to "s1")
        // A reader may create the sandbox and write into it, yet the same reader may not write to
        // the cube itself.
        ok(meta("md_sandbox", "Sandbox", "create", "s1", auth = reader))
        ok(write("md_sandbox", listOf("D"), listOf("M"), "a\t5", "b\t2", auth = reader, headers = sandbox))
        assertEquals(setOf("a\t5", "b\t2"), query("md_sandbox", listOf("D"), listOf("M"), headers = sandbox))
        assertEquals(setOf("a\t1"), query("md_sandbox", listOf("D"), listOf("M")))
        fails(write("md_sandbox", listOf("D"), listOf("M"), "a\t5", auth = reader), "Permission denied.")
        // A route without sandbox support refuses any request that carries the sandbox header.
        fails(call("/dbmanage/getDynamicCalcDimensions", null, "md_sandbox", headers = sandbox), "cannot run in a sandbox")
        ok(meta("md_sandbox", "Sandbox", "drop", "s1", headers = sandbox))
        // Once the sandbox is dropped, a query naming it fails, and the cube still holds its value
        // 1.
        assertEquals(500, call("/httpolap/query", mapOf("dimensions" to listOf("D"), "measures" to listOf("M")), "md_sandbox", headers = sandbox).status)
        assertEquals(setOf("a\t1"), query("md_sandbox", listOf("D"), listOf("M")))
    }
}
