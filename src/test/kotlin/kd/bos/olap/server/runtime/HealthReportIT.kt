/*
 * Tests committing a health report and solving reports by id, by a list of id and cube pairs, and
 * by tag, and checks that a plain reader may not commit one.
 */
package kd.bos.olap.server.runtime

import kd.bos.olap.OlapProcess
import kd.bos.olap.Shared
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HealthReportIT {
    private val c = Client(Shared.server, Shared.admin)

    @Test
    fun `the admin commits a health report and solves it by id, by ids and by tag`() {
        val report = """{"id":"rtDisk-low","cubeName":"rtHealth","message":"low disk","level":"Warning"}"""
        assertEquals("true", c.ok("/dbmanage/commitHealthReport", report))
        assertEquals("true", c.ok("/dbmanage/solveAccessStrategyById", headers = mapOf("reportId" to "rtDisk-low", "cubeName" to "rtHealth")))
        // Each entry is "id,cube", and the cube part may be empty, as in the second entry.
        assertEquals("true", c.ok("/dbmanage/solveAccessStrategyByIds", """["rtDisk-low,rtHealth","rtDisk-high,"]"""))
        assertEquals("true", c.ok("/dbmanage/solveAccessStrategyByTag", headers = mapOf("tag" to "rtDisk")))
    }

    @Test
    fun `health reports need the autoProxy or admin role, and each solved entry names id and cube`() {
        c.ok("/account/addNormalAccount", type = "text/plain",
            headers = mapOf("newUserName" to "rtHealthReader", "newPassword" to "Rd1#pass99", "roles" to "reader"))
        // The refusal message names the two roles that are accepted.
        val refused = Client(Shared.server, OlapProcess.basic("rtHealthReader", "Rd1#pass99"))
            .call("/dbmanage/commitHealthReport", """{"id":"rtDisk-low"}""")
        assertEquals(500, refused.status)
        assertTrue(refused.text.contains("The role autoProxy or admin is required."), refused.text)
        // An entry without a comma has no cube part and is refused.
        val bad = c.call("/dbmanage/solveAccessStrategyByIds", """["rtDisk-low"]""")
        assertEquals(500, bad.status, bad.text)
    }
}
