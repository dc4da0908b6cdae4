/*
 * Checks the Jetty thread pool at most once every three minutes. It commits a Warning health
 * report to the shared container when the request queue holds at least 100 entries, or when ten or
 * fewer threads are not busy. Callers must invoke monitorJettyPerformance repeatedly, and lastTime
 * moves forward only when a check actually runs.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.JettyPerformanceExecutor
import kd.bos.olap.server.security.ssl.HttpServerBuilder
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.monitorReports.OlapHealthReportContainer
import kd.bos.olapServer2.security.PrivilegeType

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class JettyPerformanceMonitor(private val healthReports: OlapHealthReportContainer) {
    private var lastTime = System.currentTimeMillis()

    fun monitorJettyPerformance() {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastTime > JETTY_CHECK_INTERNAL) {
            val jetty = HttpServerBuilder.jettyPool.value
            // The queue test runs first, so a long queue also logs the executor's performance
            // info. Thread exhaustion alone only commits the report.
            if (jetty.queueSize >= 100) {
                commitHealthReport()
                JettyPerformanceExecutor.getJettyPerformanceInfo().let {
                    logger.warn("JettyPerformance: $it")
                }
            } else if (jetty.maxThreads - jetty.busyThreads <= 10) {
                commitHealthReport()
            }
            lastTime = currentTime
        }
    }

    private fun commitHealthReport() {
        val info = JettyPerformanceExecutor.getJettyPerformanceInfo()
        healthReports.commit(
            HealthReport(
                "JettyPerformance",
                null,
                Res.stringFormat(Res.jettyPerformanceException_1, info),
                HealthReportLevel.Warning,
                PrivilegeType.None.code
            )
        )
    }

    companion object {
        private val logger: Logger =
            LoggerFactory.getLogger("ServerLog")

        const val JETTY_CHECK_INTERNAL = 1000 * 60 * 3
    }
}
