/*
 * Starts a private server with a crontab rule already in conf/ruleList.json and checks that rules
 * run, that the HTTP calls change them, and that the changes are written back to that file. An
 * AutoBackup rule backs up the changed cube and runs the configured command. An AutoClean rule
 * prunes the backup records, and a Total rule backs up the whole OLAP. Each rule is deleted before
 * the next is added, so one job's checks are not mixed with another's.
 */
package kd.bos.olap.server.backup

import java.io.File
import kd.bos.olap.OlapProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CrontabIT {
    @Test
    fun `crontab rules are kept in ruleList json and run the auto backup, the cleanup and the OLAP backup`() {
        OlapProcess(mapOf("retainDays" to "0", "minRetainFiles" to "1")).use { p ->
            p.setParams(mapOf("command" to "echo %s &gt;&gt; ${p.root}/backupcmd.log; ls /olap-no-dir"))
            val ruleFile = File(p.root, "conf/ruleList.json")
            // The file is written before start, so the rule is loaded from it; the Quartz-style
            // rule "* * * * * ?" fires every second.
            ruleFile.writeText("""{"list":[{"jobName":"tb_auto","jobType":"AutoBackup","rule":"* * * * * ?"}]}""")
            p.start()
            val a = p.setAdminPassword()
            fun files() = p.ok("/dbmanage/getBackupFiles", "cubeName" to "tb_cron", auth = a).text
            // Backup records are listed under quoted 14-digit names, and this pulls them out in
            // order.
            fun records() = Regex("\"(\\d{14})\"").findAll(files()).map { it.groupValues[1] }.toList()
            fun rules() = p.ok("/httpolap/getCrontabJobRuleList", auth = a).text
            fun add(name: String, type: String, rule: String) =
                p.call("/httpolap/addCrontabJobRule", auth = a, body = """{"jobName":"$name","jobType":"$type","rule":"$rule"}""")
            fun delete(name: String) = assertEquals("true", p.ok("/httpolap/deleteCrontabJobRule", "jobName" to name, auth = a).text)
            val versions = File(p.root, "backup/version.dat")

            // the rule left in ruleList.json is scheduled at the start: each changed cube gets a record
            assertEquals("""[{"jobName":"tb_auto","jobType":"AutoBackup","rule":"* * * * * ?"}]""", rules())
            p.write("tb_cron", "x\t1", create = true, auth = a)
            p.write("tb_cron", "x\t2", auth = a)
            val state = p.query("tb_cron", a)
            // Reads the cube's current version as searchCubes reports it; the wait below ends once
            // version.dat records that version for tb_cron.
            val version = Regex("\"version\":\"(\\d+)\"").find(p.ok("/dbmanage/searchCubes", "Content-Type" to "text/plain", body = "tb_cron", auth = a).text)!!.groupValues[1]
            waitUntil("the auto backup of version $version") { versions.isFile && versions.readText().contains("\"tb_cron\":\"$version\"") }
            delete("tb_auto")
            assertEquals("[]", rules())
            assertTrue(!ruleFile.readText().contains("tb_auto"), ruleFile.readText())
            val backedUp = records()
            val log = File(p.root, "backupcmd.log").readLines()
            // The command ran once with the cube name alone and once with tb_cron/<record> for
            // each record.
            assertTrue(log.contains("tb_cron") && backedUp.all { log.contains("tb_cron/$it") }, "$log $backedUp")
            // the command's failure is logged with its error output
            assertTrue(File(p.root, "olaplogs/server.log").readText().contains("No such file or directory"))
            p.write("tb_cron", "x\t3", auth = a)
            // With the rule gone, a further write leaves the records unchanged after 2.5 seconds.
            Thread.sleep(2500)
            assertEquals(backedUp, records())

            // the cleanup keeps minRetainFiles (1) backups, the newest, of those older than retainDays (0)
            assertEquals(200, add("tb_clean", "AutoClean", "* * * * * ?").status)
            waitUntil("the cleanup") { records().size == 1 }
            delete("tb_clean")
            // The one record kept is the largest of the 14-digit names.
            assertEquals(listOf(backedUp.max()), records())
            p.ok("/dbmanage/recoveryFromLocal", "cubeName" to "tb_cron", "Content-Type" to "text/plain", body = backedUp.max(), auth = a)
            assertEquals(state, p.query("tb_cron", a))

            // the other types back up the whole OLAP; a rule of the same name is replaced, a bad cron refused
            assertEquals(200, add("tb_total", "Total", "* * * * * ?").status)
            waitUntil("the OLAP backup") { Regex("tb_cron-\\d{14}-\\d+\\.backup").containsMatchIn(files()) }
            // Adding the same job name replaces the rule, here with one that does not fire during
            // the test.
            assertEquals(200, add("tb_total", "Total", "0 0 0 1 1 ? 2099").status)
            val replaced = """[{"jobName":"tb_total","jobType":"Total","rule":"0 0 0 1 1 ? 2099"}]"""
            assertEquals(replaced, rules())
            // A seconds field of 61 fails cron parsing, and both the list and the file keep the
            // replaced rule.
            assertTrue(add("tb_total", "Total", "61 * * * * ?").text.contains("java.text.ParseException"))
            assertEquals(replaced, rules())
            assertEquals("""{"list":$replaced}""", ruleFile.readText())
            delete("tb_total")
            assertEquals("[]", rules())
        }
    }
}
