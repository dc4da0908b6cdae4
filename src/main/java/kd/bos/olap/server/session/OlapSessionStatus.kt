/*
 * Names the transaction, idle and closed states of a session.
 */
package kd.bos.olap.server.session

enum class OlapSessionStatus {
    ReadTransaction,
    WriteTransaction,
    MetadataTransaction,
    Idle,
    Close
}
