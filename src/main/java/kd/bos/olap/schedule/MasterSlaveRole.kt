/*
 * Lists three role values, Master, Slave and None, with no further behaviour.
 */
package kd.bos.olap.schedule

enum class MasterSlaveRole {
    Master, Slave, None
}
