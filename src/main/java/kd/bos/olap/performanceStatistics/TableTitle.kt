/*
 * Describes one table column by its caption, title and description.
 */
package kd.bos.olap.performanceStatistics

@Suppress("MemberVisibilityCanBePrivate")
class TableTitle(val caption: String, val title: String, val description: String)
