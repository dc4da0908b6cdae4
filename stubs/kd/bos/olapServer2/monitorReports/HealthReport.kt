// Stand-in for the engine library's health reports, kept in memory until solved.
package kd.bos.olapServer2.monitorReports

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

enum class HealthReportLevel { Info, Warning, Error }

/** A report about the server or one cube; [tag] groups reports and defaults to the id up to its first '-'. */
@JsonIgnoreProperties(ignoreUnknown = true)
class HealthReport(
    var id: String = "",
    var cubeName: String? = null,
    var message: String = "",
    var level: HealthReportLevel = HealthReportLevel.Info,
    var privilege: Int = 0,
    tag: String? = null
) {
    var tag: String? = tag
        get() = field ?: id.substringBefore('-')
}

class OlapHealthReportContainer {
    private val reports = ArrayList<HealthReport>()

    /** A new report replaces the open one with the same id and cube. */
    @Synchronized
    fun commit(report: HealthReport) {
        reports.removeIf { it.id == report.id && it.cubeName == report.cubeName }
        reports.add(report)
    }

    @Synchronized
    fun solveById(id: String, cubeName: String?) {
        reports.removeIf { it.id == id && it.cubeName == cubeName }
    }

    @Synchronized
    fun solveByTag(tag: String) {
        reports.removeIf { it.tag == tag }
    }
}
