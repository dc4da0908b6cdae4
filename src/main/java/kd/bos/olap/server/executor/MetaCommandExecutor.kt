/*
 * Runs metadata commands against the server, such as creating or dropping cubes and changing
 * members or tags. Before the base class is built, `update` may swap in an agency named after the
 * command, so a new cube gets a cube name. `init` sorts the command into a transaction type: none
 * for cube creation, an extend-metadata type for SimpleMember and Tag, and a plain metadata type
 * otherwise. `executeCore` applies the change inside a pushed server context. It then writes a
 * transaction-log entry, warns in the log on cube drops and clears the session's sandbox identity
 * when a sandbox is dropped.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.server.OlapServerContext
import kd.bos.olapServer2.transactions.TransactionTypes
import org.slf4j.LoggerFactory

/**
 * `update` runs as a superclass constructor argument, so the base class already sees the corrected
 * cube name before `init` runs.
 */
internal class MetaCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(
        currentServer, MetaCommandExecutor.update(olapAgency)) {

    override val commandStr: String get() {
        if (_cmdStr == null) { //线程不安全
            _cmdStr = command.toString()
        }
        return _cmdStr!!
    }

    private val isCreateCubeCmd: Boolean

    private var _cmdStr: String? = null
    private val isExtendCmd: Boolean
    override val action: String
        get() = "cube:updateMetadata"
    override val cmdName: String
        get() = "HttpMetaCommandExecutor"
    override val command: MetadataCommandInfo
        get() = super.command as MetadataCommandInfo
    override val isSupportSandbox: Boolean
        get() = true
    override val isSupportProfile: Boolean
        get() = true
    /**
     * Cube creation runs with no transaction, which is why its log entry uses a fixed version
     * instead of the current transaction's version.
     */
    override val transactionType: Int
        get() = if (isCreateCubeCmd) {
            TransactionTypes.NoneTransaction.code
        } else if (isExtendCmd) {
            TransactionTypes.ExtendMetadataTransaction.code
        } else
            TransactionTypes.MetadataTransaction.code

    init {
        // Identity comparisons (`===`) are used for the action and the metadata type.
        isCreateCubeCmd = command.action === CommandTypes.create && command.metadataType === MetadataTypes.Cube
        isExtendCmd = command.metadataType === MetadataTypes.SimpleMember
                || command.metadataType === MetadataTypes.Tag
    }

    override fun executeCore(): String {
        val isDropCubeCmd = command.action === CommandTypes.drop && command.metadataType === MetadataTypes.Cube
        // The context is marked for cache rebuild only when this server is the master.
        OlapServerContext().apply {
            this.isCacheRebuild = this@MetaCommandExecutor.server.isMaster //仅主节点重建缓存
            try {
                // The try/finally pops the context even if `updateMetadata` throws, so a failed
                // command does not leave its context on the stack for later work on the thread.
                OlapContext.push(this)
                server.updateMetadata(command, session)
            } finally {
                OlapContext.pop(this)
            }
        }

        // Dropped cubes and commands tied to a sandbox are never written to the transaction log.
        // Non-sandbox drops are only recorded by the warning below.
        if (currentServer.isTransactionLogEnabled && !isDropCubeCmd && !isAssociatedWithSandbox) {
            if (isCreateCubeCmd) {
                // With no transaction open for cube creation, the entry is stamped with version 1.
                currentServer.transactionLog
                        .write(this.cubeName, 1, this.traceId, command)
            } else {
                // Other commands take the version of the transaction opened for this command.
                currentServer.transactionLog
                        .write(this.cubeName, olapAgency.session.transactionHandler.currentTransaction.version, this.traceId, command)
            }
        }
        if (isDropCubeCmd && !isAssociatedWithSandbox) {
            // The warning is written as `cmdName#cubeName#commandId#commandStr`.
            LoggerFactory.getLogger("ServerLog").warn("$cmdName#$cubeName#$commandId#$commandStr")
        }
        if (session.sandBoxIdentity != null && command.metadataType === MetadataTypes.Sandbox) {
            if(command.action === CommandTypes.drop)
            {
                // Clearing the identity after a sandbox drop stops later commands on this session
                // from being treated as sandbox commands.
                olapAgency.session.sandBoxIdentity = null
            }
        }
        return "true"
    }

    companion object {

        /**
         * `require` throws IllegalArgumentException if the agency does not carry a
         * MetadataCommandInfo. The agency is rebuilt only when all three hold: the cube name is
         * empty, the type is Cube and the action is create. For example, an empty cube name with
         * "create Cube" named "Sales" yields a new agency whose cube name is "Sales". Any other
         * case returns the agency unchanged.
         */
        private fun update(agency: OlapAgency): OlapAgency {
            val command = agency.commandInfo
            require(command is MetadataCommandInfo)
            return if (!agency.cubeName.isEmpty() || command.metadataType !== MetadataTypes.Cube || command.action !== CommandTypes.create) {
                agency
            } else OlapAgency(command.name, agency.commandInfo, agency.session, agency.request, agency.response)
            //create cube时，使用命令的名字作为cube的name
        }
    }
}
