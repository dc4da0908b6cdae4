/*
 * Sends messages to the slf4j logger named "BackupLog" through the IOlapLogger interface, with one
 * method per level and argument shape, and turns reported failures into error-level health reports
 * on the owning server. Each level method forwards to the slf4j call of the same level.
 * reportAndError is the only method that uses olapServer.
 */
package kd.bos.olap.log

import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.server.IOlapLogger
import kd.bos.olapServer2.server.OlapServer

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * olapServer may be null; in that case reportAndError still logs but commits no health report.
 */
class OlapBackupLogger(val olapServer: OlapServer?) : IOlapLogger {
    companion object {
        /**
         * Because this is a companion member, every instance writes to the same named logger.
         */
        private val logger: Logger = LoggerFactory.getLogger("BackupLog")
    }

    override fun info(info: String) {
        logger.info(info)
    }

    override fun info(template: String, arg0: Any?) {
        logger.info(template, arg0)
    }

    override fun info(template: String, arg0: Any?, arg1: Any?) {
        logger.info(template, arg0, arg1)
    }

    override fun info(template: String, vararg args: Any) {
        // The level check skips spreading args into a new array when info is disabled; the
        // fixed-arity overloads forward without a check.
        if (logger.isInfoEnabled) {
            logger.info(template, *args)
        }
    }

    override fun warn(warn: String) {
        logger.warn(warn)
    }

    override fun warn(template: String, arg0: Any?) {
        logger.warn(template, arg0)
    }

    override fun warn(template: String, arg0: Any?, arg1: Any?) {
        logger.warn(template, arg0, arg1)
    }

    override fun warn(template: String, vararg args: Any) {
        if (logger.isWarnEnabled) {
            logger.warn(template, *args)
        }
    }

    override fun error(error: String) {
        logger.error(error)
    }

    override fun error(template: String, arg0: Any?) {
        logger.error(template, arg0)
    }

    override fun error(template: String, arg0: Any?, arg1: Any?) {
        logger.error(template, arg0, arg1)
    }

    override fun error(template: String, vararg args: Any) {
        if (logger.isErrorEnabled) {
            logger.error(template, *args)
        }
    }

    override fun reportAndError(reportId: String, cubeName: String?, reportMessage: String, t: Throwable) {
        // This resolves to the two-argument overload. With one placeholder, slf4j prints
        // reportMessage and treats the trailing Throwable t as the exception, so its stack trace
        // is logged.
        error("{}", reportMessage, t)
        val report = HealthReport(reportId, cubeName, reportMessage, HealthReportLevel.Error, PrivilegeType.None.code)
        olapServer?.healthReports?.commit(report)
    }
}
