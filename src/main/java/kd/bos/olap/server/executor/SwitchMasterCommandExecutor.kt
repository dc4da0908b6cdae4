/*
 * Promotes this server from standby to master on request; only a server whose replication status
 * is Slave is switched, and any other status is rejected.
 */
package kd.bos.olap.server.executor

import javax.ws.rs.NotSupportedException

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.replication.ReplicationStatus

/**
 * 主备切换，从备机切换成主机
 */
internal class SwitchMasterCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr get() = """{"type":"switchToMaster"}"""
    override val action get() = "olap:switch"
    override val cmdName get() = "HttpSwitchMasterCommandExecutor"

    override fun executeCore(): String {
        val server = currentServer.olapServer
        // Any status other than Slave throws NotSupportedException, so the master is never reached
        // on a server already in another state.
        when (server.status) {
            ReplicationStatus.Slave -> server.slaveToMaster()
            else -> throw NotSupportedException("current server status[${server.status}] not support switchToMaster")
        }
        // The fixed "true" is returned only after slaveToMaster returns.
        return "true"
    }
}
