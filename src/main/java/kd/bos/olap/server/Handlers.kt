/*
 * Maps each route action to a constructor of its command executor; calling one with the server and
 * an OlapAgency builds that executor. Several names share one executor type: both metadata updates
 * use MetaCommandExecutor, backup and the V2 default backup use BackupCommandExecutor, the V2 time
 * backup and time backup use TimeBackupCommandExecutor, and recovery and recoveryV2 use
 * RecoveryCommandExecutor. closeTask stands apart because it takes no arguments and stops the web
 * server itself.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.AbstractCommandExecutor
import kd.bos.olap.server.executor.AddJobCommandExecutor
import kd.bos.olap.server.executor.BackupCommandExecutor
import kd.bos.olap.server.executor.BackupOlapCommandExecutor
import kd.bos.olap.server.executor.BenchmarkCommandExecutor
import kd.bos.olap.server.executor.CancelCommandExecutor
import kd.bos.olap.server.executor.CancelCubeTasksCommandExecutor
import kd.bos.olap.server.executor.CancelSingleTaskCommandExecutor
import kd.bos.olap.server.executor.CloseCommandExecutor
import kd.bos.olap.server.executor.ComputingCommandExecutor
import kd.bos.olap.server.executor.CubeTaskCenterCommandExecutor
import kd.bos.olap.server.executor.DeleteJobCommandExecutor
import kd.bos.olap.server.executor.DeleteVersionCommandExecutor
import kd.bos.olap.server.executor.DownloadCommandExecutor
import kd.bos.olap.server.executor.DynamicCalcDimensionsCommandExecutor
import kd.bos.olap.server.executor.ExchangeDCAndDCSCommandExecutor
import kd.bos.olap.server.executor.ExportCommandExecutor
import kd.bos.olap.server.executor.FileTreeCommandExecutor
import kd.bos.olap.server.executor.FunctionCommandExecutor
import kd.bos.olap.server.executor.ImportCommandExecutor
import kd.bos.olap.server.executor.MetaCommandExecutor
import kd.bos.olap.server.executor.QueryCommandExecutor
import kd.bos.olap.server.executor.RecoveryCommandExecutor
import kd.bos.olap.server.executor.RecoveryOlapCommandExecutor
import kd.bos.olap.server.executor.ServerReadyCommandExecutor
import kd.bos.olap.server.executor.SwitchMasterCommandExecutor
import kd.bos.olap.server.executor.SwitchServerCommandExecutor
import kd.bos.olap.server.executor.SyncRecoveryFilesCommandExecutor
import kd.bos.olap.server.executor.TimeBackupCommandExecutor
import kd.bos.olap.server.executor.TopProfileCommandExecutor
import kd.bos.olap.server.executor.TransportFileCommandExecutor
import kd.bos.olap.server.executor.UpgradeServerCommandExecutor
import kd.bos.olap.server.executor.WriteCommandExecutor
import kd.bos.olap.server.session.OlapAgency

// The executors behind the CoreService routes (/httpolap), also used by TcpCommandAdapter.
val queryHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::QueryCommandExecutor
/**
 * Each value is a constructor reference, so every call yields a new executor and none is shared
 * between calls.
 */
val functionHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::FunctionCommandExecutor
val computingHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::ComputingCommandExecutor
val writeHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::WriteCommandExecutor
/**
 * This and the test handler below are the same constructor, so the two differ only in what the
 * request carries.
 */
val updateMetadataDefaultHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::MetaCommandExecutor
// The client's connection-test cube "olapTestCube" is changed like any other cube.
val updateMetadataTestHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::MetaCommandExecutor
/**
 * backupHandler and backupV2DefaultHandler build the same type, so a V2 default backup runs
 * exactly what a plain backup runs.
 */
val backupHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::BackupCommandExecutor
val backupV2DefaultHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::BackupCommandExecutor
/**
 * The same holds here: the V2 time backup and timeBackupHandler both build
 * TimeBackupCommandExecutor.
 */
val backupV2TimeHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::TimeBackupCommandExecutor
val timeBackupHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::TimeBackupCommandExecutor
/**
 * A type separate from BackupCommandExecutor above.
 */
val backupOlapHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::BackupOlapCommandExecutor
/**
 * recoveryHandler and recoveryV2Handler both build RecoveryCommandExecutor.
 */
val recoveryHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::RecoveryCommandExecutor
val recoveryV2Handler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::RecoveryCommandExecutor
val recoveryOlapHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::RecoveryOlapCommandExecutor
/**
 * Parses a CrontabJobRule from the request body and hands it to the crontab container, which
 * replaces any rule with the same job name.
 */
val addCrontabJobRuleHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::AddJobCommandExecutor
val deleteCrontabJobRuleHandler: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::DeleteJobCommandExecutor

// The executors behind the DbManageService routes (/dbmanage).
val isServerReadyAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::ServerReadyCommandExecutor
/**
 * CloseCommandExecutor only answers whether closing should go ahead, giving "false" once the
 * server is already closing; closeTask below does the actual stop.
 */
val closeResult: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::CloseCommandExecutor
val fileTreeAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::FileTreeCommandExecutor
val downloadAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::DownloadCommandExecutor
val slowSqlAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::TopProfileCommandExecutor
val queryAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::ExportCommandExecutor
val importAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::ImportCommandExecutor
val cancelExecutingAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::CancelCommandExecutor
/**
 * Only one benchmark runs at a time; a call made while one is running returns an empty string.
 */
val runBenchmarkAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::BenchmarkCommandExecutor
val updateServerAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::UpgradeServerCommandExecutor
/**
 * The fileName property must pass DbManageService.checkFileName before the body is written to the
 * redo folder.
 */
val transportAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::TransportFileCommandExecutor
val recoveryFilesAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::SyncRecoveryFilesCommandExecutor
val switchVersionAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::SwitchServerCommandExecutor
val deleteVersionAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::DeleteVersionCommandExecutor
val switchToMasterAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::SwitchMasterCommandExecutor
/**
 * Lists the cube's running tasks as partitionId and taskId pairs, the ids that
 * server.cancelSingleTask takes.
 */
val cubeTaskCenterAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::CubeTaskCenterCommandExecutor
val cancelSingleAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::CancelSingleTaskCommandExecutor
/**
 * Makes one cancelSingleTask call per task in that same list, then answers "true".
 */
val cancelCubeAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::CancelCubeTasksCommandExecutor
/**
 * Gives the two dimension lists that exchangeAction moves dimensions between.
 */
val dynamicCalcAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::DynamicCalcDimensionsCommandExecutor
val exchangeAction: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor = ::ExchangeDCAndDCSCommandExecutor

/**
 * Stops the server after /dbmanage/close, the way SIGTERM does: Jetty stops, its context listener
 * closes HttpOlapServer, then the TCP server closes.
 */
val closeTask: () -> Unit = { OlapWebServerMain.currentServer?.stop() }
