/*
 * Checks the database manager's replication endpoints on a lone server and on a master and slave
 * pair started for the test. The lone node reports no replication role, hands out redo files from
 * a start point and takes files sent to it. In the pair, a restore on the master is forwarded to
 * the slave as a file, and the slave restores only after it is switched to master. The status
 * helper reads getReplicationStatus into a map for direct comparison.
 */
package kd.bos.olap.server.backup

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.DataInputStream
import java.io.File
import kd.bos.olap.OlapProcess
import kd.bos.olap.Shared
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ReplicationIT {
    private val s = Shared.server

    private fun OlapProcess.status(auth: String) = ObjectMapper().readValue(ok("/dbmanage/getReplicationStatus", auth = auth).text, Map::class.java)

    private fun recoveryV2(p: OlapProcess, cube: String, backup: ByteArray, auth: String) =
        p.call("/httpolap/recovery.v2", "cubeName" to cube, "command" to """{"cubeName":"$cube","source":{"type":"direct"}}""", body = backup, auth = auth)

    @Test
    fun `a lone node is no slave to promote, and serves and takes recovery files`() {
        assertEquals(mapOf("status" to "None"), s.status(Shared.admin))
        assertEquals("", s.ok("/dbmanage/getReplicationDisplayInfo").text)
        s.fails("current server status[None] not support switchToMaster", "/dbmanage/switchToMaster")

        s.write("tb_redo", "x\t1", create = true)
        s.write("tb_redo", "x\t2")
        // Redo files are named by a number before the first dot, and the one with the largest
        // number is taken as the last.
        val last = File(s.root, "redo/tb_redo").listFiles()!!.maxBy { it.name.substringBefore('.').toLong() }
        val start = last.name.substringBefore('.').toLong()
        // The reply is a count, then for each file its name as UTF, its length as a long and its
        // bytes.
        val input = DataInputStream(s.ok("/dbmanage/getRecoveryFilesByStartLsn", "startLsn" to "$start").bytes.inputStream())
        val files = (1..input.readInt()).associate { input.readUTF() to input.readNBytes(input.readLong().toInt()) }
        assertContentEquals(last.readBytes(), files["tb_redo/${last.name}"])
        // Every file sent has a number at or above the given start.
        assertTrue(files.keys.all { it.substringAfterLast('/').substringBefore('.').toLong() >= start }, files.keys.toString())
        s.fails("For input string", "/dbmanage/getRecoveryFilesByStartLsn", "startLsn" to "x")

        val fileName = "tb_redo_${System.currentTimeMillis()}.tmp"
        // The file lands in redo/recovery under the given name, with the body as its content.
        assertEquals("true", s.ok("/dbmanage/transportFile", "cubeName" to "tb_redo", "fileName" to fileName, body = "peer bytes").text)
        assertEquals("peer bytes", File(s.root, "redo/recovery/$fileName").readText())
        s.fails("must not contain a path", "/dbmanage/transportFile", "cubeName" to "tb_redo", "fileName" to "../tb_x.tmp", body = "x")
        assertTrue(!File(s.root, "redo/tb_x.tmp").exists())
    }

    @Test
    fun `a master sends a restore's backup to its slave, and a slave restores only once promoted`() {
        OlapProcess().use { slave ->
            OlapProcess().use { master ->
                val conf = "<replication><node><vip></vip></node>%s</replication>"
                File(master.root, "conf/replication.xml").writeText(conf.format("<slave>127.0.0.1:${slave.port}</slave>"))
                File(slave.root, "conf/replication.xml").writeText(conf.format("<master>127.0.0.1:${master.port}</master>"))
                master.start()
                val a = master.setAdminPassword()
                // Copying the master's shiro.ini after the admin password is set lets the same
                // credential a work on the slave.
                File(master.root, "conf/shiro.ini").copyTo(File(slave.root, "conf/shiro.ini"), overwrite = true)
                slave.start()
                assertEquals(mapOf("status" to "Master", "nodes" to listOf("127.0.0.1:${slave.port}")), master.status(a))
                assertEquals(mapOf("status" to "Slave", "slaveHost" to "127.0.0.1:${master.port}"), slave.status(a))

                master.write("tb_repl", "x\t4", create = true, auth = a)
                val before = master.query("tb_repl", a)
                val backup = master.ok("/httpolap/backup", "cubeName" to "tb_repl", auth = a).bytes
                assertEquals("true", recoveryV2(master, "tb_repl2", backup, a).text)
                assertEquals(before, master.query("tb_repl2", a))
                // The forwarded backup is the single file in the slave's redo/recovery, named
                // after the new cube with a number and .tmp, and the master keeps none.
                val sent = File(slave.root, "redo/recovery").listFiles()!!.single()
                assertTrue(Regex("tb_repl2_\\d+\\.tmp").matches(sent.name), sent.name)
                assertContentEquals(backup, sent.readBytes())
                assertTrue(File(master.root, "redo/recovery").list()!!.isEmpty())

                assertTrue(recoveryV2(slave, "tb_repl", backup, a).text.contains("not support recovery,current replication status is Slave"))
                // After the switch, the former slave reports Master with no nodes, restores the
                // backup and refuses a second switch.
                assertEquals("true", slave.ok("/dbmanage/switchToMaster", auth = a).text)
                assertEquals(mapOf("status" to "Master", "nodes" to listOf<String>()), slave.status(a))
                assertEquals("true", recoveryV2(slave, "tb_repl", backup, a).text)
                assertEquals(before, slave.query("tb_repl", a))
                slave.fails("current server status[Master] not support switchToMaster", "/dbmanage/switchToMaster", auth = a)
            }
        }
    }
}
