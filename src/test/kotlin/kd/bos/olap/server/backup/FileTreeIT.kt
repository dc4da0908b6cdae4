/*
 * Checks the database manager's file tree and multi-file download on the shared server. The tree
 * has two roots. As the conf check shows, program maps to the server's root folder, and database
 * maps to its database folder. Each listing is compared with the folder on disk, and the download
 * is unpacked so its entries can be compared with the files.
 */
package kd.bos.olap.server.backup

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipInputStream
import kd.bos.olap.Shared
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FileTreeIT {
    private val s = Shared.server

    /**
     * Parses the JSON array of nodes, each with path, text, tags and lazyLoad.
     */
    private fun tree(directory: String) = ObjectMapper().readTree(s.ok("/dbmanage/fileTree", "directory" to directory).text).toList()

    @Test
    fun `the file tree lists the program and database folders, and the chosen files download as one zip`() {
        s.write("tb_tree", "x\t1", create = true)
        assertEquals(listOf("program", "database"), tree("").map { it["path"].asText() })
        val cubeDir = File(s.root, "database/tb_tree")
        val listed = tree("database/tb_tree")
        assertEquals(cubeDir.list()!!.map { "database/tb_tree/$it" }.sorted(), listed.map { it["path"].asText() }.sorted())
        val cubeFile = File(cubeDir, "cube.json")
        val item = listed.single { it["text"].asText() == "cube.json" }
        // A file node is not lazily loaded and its second tag gives the size in bytes, while a
        // folder such as program/conf is lazy.
        assertTrue(!item["lazyLoad"].asBoolean() && item["tags"][1].asText().contains("Size:${cubeFile.length()}B"), item.toString())
        assertTrue(tree("program").any { it["path"].asText() == "program/conf" && it["lazyLoad"].asBoolean() })

        val r = s.ok("/dbmanage/download", body = """["database/tb_tree/cube.json","program/conf"]""")
        // The zip is named after the first chosen file, with today's date.
        assertEquals("attachment;filename=cube.json_${LocalDate.now()}.zip", r.headers.getValue("Content-Disposition")[0])
        val entries = HashMap<String, ByteArray>()
        ZipInputStream(r.bytes.inputStream()).use { z -> generateSequence { z.nextEntry }.forEach { entries[it.name] = z.readBytes() } }
        assertContentEquals(cubeFile.readBytes(), entries["cube.json"])
        // A chosen folder comes in under its own name, with a conf/ entry and every file in it.
        assertTrue(entries.keys.containsAll(File(s.root, "conf").list()!!.map { "conf/$it" } + "conf/"), entries.keys.toString())
    }

    @Test
    fun `only existing folders under the two roots are listed, and only files under them are downloaded`() {
        s.fails("database/tb_none does not exist.", "/dbmanage/fileTree", "directory" to "database/tb_none")
        s.fails("program/conf/web.xml is not a folder.", "/dbmanage/fileTree", "directory" to "program/conf/web.xml")
        // Paths that climb out of the roots, or that name no root, are refused; the download
        // refuses them too, even when other paths in its list are valid.
        s.fails("database/../.. is outside the allowed folders.", "/dbmanage/fileTree", "directory" to "database/../..")
        s.fails("other is outside the allowed folders.", "/dbmanage/fileTree", "directory" to "other")
        s.fails("No file was given.", "/dbmanage/download", body = "[]")
        s.fails("database/../conf is outside the allowed folders.", "/dbmanage/download", body = """["program/conf","database/../conf"]""")
        s.fails("database/tb_none does not exist.", "/dbmanage/download", body = """["database/tb_none"]""")
    }
}
