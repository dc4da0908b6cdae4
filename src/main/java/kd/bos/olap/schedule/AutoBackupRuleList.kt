/*
 * Wraps a mutable list of backup rules, empty by default.
 */
package kd.bos.olap.schedule

class AutoBackupRuleList(val list:MutableList<AutoBackupRule> = mutableListOf())
