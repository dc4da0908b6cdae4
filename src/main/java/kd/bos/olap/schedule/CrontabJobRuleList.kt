/*
 * Holds a mutable list of CrontabJobRule entries, empty by default.
 */
package kd.bos.olap.schedule

class CrontabJobRuleList(val list: MutableList<CrontabJobRule> = mutableListOf()) {

}
