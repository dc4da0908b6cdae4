/*
 * Exposes every localized message text as a read-only property whose getter reads
 * `currentBundle.getString` with a fixed key. The text is therefore resolved against the bundle
 * for the locale current at each read, not captured once when the object is created. The object
 * holds no state of its own. Bundle loading, per-locale caching and fallback all live in ResBase,
 * which also formats a returned text when a caller passes it to `stringFormat` or to one of the
 * exception builders. The keys fall into groups by prefix: account service, config items, HTTP
 * command executors, security and password reset, transaction trace and commands, web config
 * items, zip and Jetty.
 */
package kd.bos.olap.tools

/**
 * A singleton over the sealed ResBase. Kotlin allows subclasses of a sealed class only in the same
 * package and module, so this object has to stay in `kd.bos.olap.tools` alongside its base.
 */
object Res:ResBase() {
    /**
     * Each property has a custom getter and no backing field, so every read does a fresh bundle
     * lookup. A caller that keeps the returned String in its own variable freezes it in the
     * language of that moment. Later reads after a locale change return the other language's text.
     */
    val abstractHttpCommandExecutor_1: String get()  {
       return  currentBundle.getString("AbstractHttpCommandExecutor_1")
    }

    /**
     * `ResourceBundle.getString` throws `MissingResourceException` when the key is in neither the
     * resolved bundle nor its parents, so a typo in any key string here fails at the first read,
     * not at startup. The bundle map in ResBase never evicts entries, so a key added to the
     * properties file is not seen by a locale that was already loaded until the process restarts.
     */
    val accountServiceException_1: String get()  {
       return  currentBundle.getString("AccountServiceException_1")
    }

    val accountServiceException_2: String get()  {
       return  currentBundle.getString("AccountServiceException_2")
    }

    val accountServiceException_3: String get()  {
       return  currentBundle.getString("AccountServiceException_3")
    }

    val accountServiceException_4: String get()  {
       return  currentBundle.getString("AccountServiceException_4")
    }

    val accountServiceException_5: String get()  {
       return  currentBundle.getString("AccountServiceException_5")
    }

    val accountServiceException_6: String get()  {
       return  currentBundle.getString("AccountServiceException_6")
    }

    val accountServiceException_7: String get()  {
       return  currentBundle.getString("AccountServiceException_7")
    }

    val accountServiceException_8: String get()  {
       return  currentBundle.getString("AccountServiceException_8")
    }

    val accountServiceException_9: String get()  {
       return  currentBundle.getString("AccountServiceException_9")
    }

    /**
     * A key in the base `webException` bundle but not in a locale-specific one still resolves
     * through the standard ResourceBundle parent chain. A locale bundle therefore need not repeat
     * every key, and an untranslated key shows the base text.
     */
    val commandId: String get()  {
       return  currentBundle.getString("CommandId")
    }

    val commandType: String get()  {
       return  currentBundle.getString("CommandType")
    }

    val concatMeFunctionExecutorDescription: String get()  {
       return  currentBundle.getString("ConcatMeFunctionExecutorDescription")
    }

    /**
     * These config item getters return label texts from the message bundle, not the configured
     * settings. The key keeps its own casing, as in `ConfigItem_Https_KeyStorePath` next to
     * `ConfigItem_autoMasterNode`. Only the key string decides the lookup, so renaming the
     * property is harmless but changing the key's case is not.
     */
    val configItem_Backup_AutoBackupPath: String get()  {
       return  currentBundle.getString("ConfigItem_Backup_AutoBackupPath")
    }

    val configItem_Https_KeyStorePassword: String get()  {
       return  currentBundle.getString("ConfigItem_Https_KeyStorePassword")
    }

    val configItem_Https_KeyStorePath: String get()  {
       return  currentBundle.getString("ConfigItem_Https_KeyStorePath")
    }

    val configItem_Https_Mode: String get()  {
       return  currentBundle.getString("ConfigItem_Https_Mode")
    }

    val configItem_autoMasterNode: String get()  {
       return  currentBundle.getString("ConfigItem_autoMasterNode")
    }

    val configItem_cleanReplicationBackupDay: String get()  {
       return  currentBundle.getString("ConfigItem_cleanReplicationBackupDay")
    }

    val configItem_command: String get()  {
       return  currentBundle.getString("ConfigItem_command")
    }

    val configItem_databasePath: String get()  {
       return  currentBundle.getString("ConfigItem_databasePath")
    }

    val configItem_enableHttps: String get()  {
       return  currentBundle.getString("ConfigItem_enableHttps")
    }

    val configItem_interval: String get()  {
       return  currentBundle.getString("ConfigItem_interval")
    }

    val configItem_jettyMaxThreads: String get()  {
       return  currentBundle.getString("ConfigItem_jettyMaxThreads")
    }

    val configItem_jettyIdleTimeout: String get()  {
       return  currentBundle.getString("ConfigItem_jettyIdleTimeout")
    }

    val configItem_maxConnectSize: String get()  {
       return  currentBundle.getString("ConfigItem_maxConnectSize")
    }

    val configItem_maxPerformanceLogHistory: String get()  {
       return  currentBundle.getString("ConfigItem_maxPerformanceLogHistory")
    }

    val configItem_minTotalBackups: String get()  {
       return  currentBundle.getString("ConfigItem_minTotalBackups")
    }

    val configItem_minRetainFiles: String get()  {
       return  currentBundle.getString("ConfigItem_minRetainFiles")
    }

    val configItem_plugins: String get()  {
       return  currentBundle.getString("ConfigItem_plugins")
    }

    val configItem_port: String get()  {
       return  currentBundle.getString("ConfigItem_port")
    }

    val configItem_readerIdleTime: String get()  {
       return  currentBundle.getString("ConfigItem_readerIdleTime")
    }

    val configItem_retainDays: String get()  {
       return  currentBundle.getString("ConfigItem_retainDays")
    }

    val configItem_rootPath: String get()  {
       return  currentBundle.getString("ConfigItem_rootPath")
    }

    val configItem_slowQueryTime: String get()  {
       return  currentBundle.getString("ConfigItem_slowQueryTime")
    }

    val configItem_tcpPort: String get()  {
       return  currentBundle.getString("ConfigItem_tcpPort")
    }

    val configItem_tempFolderPath: String get()  {
       return  currentBundle.getString("ConfigItem_tempFolderPath")
    }

    val configItem_timeUnit: String get()  {
       return  currentBundle.getString("ConfigItem_timeUnit")
    }

    val configItem_commandsLogCleanDays: String get()  {
       return  currentBundle.getString("ConfigItem_commandsLogCleanDays")
    }

    val cpuNotSupportException: String get()  {
       return  currentBundle.getString("CpuNotSupportException")
    }

    val cubeName: String get()  {
       return  currentBundle.getString("CubeName")
    }

    val cubeNameEmptyException: String get()  {
       return  currentBundle.getString("CubeNameEmptyException")
    }

    /**
     * Each property name is its key with only the first letter lowercased: key
     * `DBManageServerException_1` becomes `dBManageServerException_1`, which Java callers reach
     * through `getDBManageServerException_1()`. Keep this mapping when adding entries so a key can
     * be found from its property and back.
     */
    val dBManageServerException_1: String get()  {
       return  currentBundle.getString("DBManageServerException_1")
    }

     val exceptionMapperSupportException_1: String get()  {
       return  currentBundle.getString("ExceptionMapperSupportException_1")
    }

    val fileDownloaderException_1: String get()  {
       return  currentBundle.getString("FileDownloaderException_1")
    }

    val fileDownloaderException_2: String get()  {
       return  currentBundle.getString("FileDownloaderException_2")
    }

    val fileDownloaderException_3: String get()  {
       return  currentBundle.getString("FileDownloaderException_3")
    }

    val fileToolException_1: String get()  {
       return  currentBundle.getString("FileToolException_1")
    }

    val fileToolException_2: String get()  {
       return  currentBundle.getString("FileToolException_2")
    }

    val fileToolException_3: String get()  {
       return  currentBundle.getString("FileToolException_3")
    }

    val fileToolException_4: String get()  {
       return  currentBundle.getString("FileToolException_4")
    }

     val getConfigItemsFunctionExecutor_description: String get()  {
       return  currentBundle.getString("GetConfigItemsFunctionExecutor_description")
    }

    val httpCommandExecutorException_1: String get()  {
       return  currentBundle.getString("HttpCommandExecutorException_1")
    }

    /**
     * Suffix 10 sits between 1 and 2 because the entries follow string order, not numeric order.
     * The number is only part of the key text, and nothing here indexes or iterates these
     * properties, so their order has no effect on lookup.
     */
    val httpCommandExecutorException_10: String get()  {
       return  currentBundle.getString("HttpCommandExecutorException_10")
    }

    val httpCommandExecutorException_2: String get()  {
       return  currentBundle.getString("HttpCommandExecutorException_2")
    }

    val httpCommandExecutorException_3: String get()  {
       return  currentBundle.getString("HttpCommandExecutorException_3")
    }

    val httpCommandExecutorException_4: String get()  {
       return  currentBundle.getString("HttpCommandExecutorException_4")
    }

    val httpCommandExecutorException_5: String get()  {
       return  currentBundle.getString("HttpCommandExecutorException_5")
    }

    val httpCommandExecutorException_6: String get()  {
       return  currentBundle.getString("HttpCommandExecutorException_6")
    }

    val httpCommandExecutorException_7: String get()  {
       return  currentBundle.getString("HttpCommandExecutorException_7")
    }

    val httpCommandExecutorException_8: String get()  {
       return  currentBundle.getString("HttpCommandExecutorException_8")
    }

    val httpCommandExecutorException_9: String get()  {
       return  currentBundle.getString("HttpCommandExecutorException_9")
    }

    val httpDeleteVersionCommandExecutorException_1: String get()  {
       return  currentBundle.getString("HttpDeleteVersionCommandExecutorException_1")
    }

    val httpDownloadCommandExecutorException_1: String get()  {
       return  currentBundle.getString("HttpDownloadCommandExecutorException_1")
    }

    /**
     * `getString` returns the text exactly as stored and substitutes no placeholders. If a text
     * carries format specifiers, the caller must pass it to `stringFormat` or one of the exception
     * builders in ResBase, which apply `String.format` with the bundle's locale.
     */
    val httpOlapSessionException_1: String get()  {
       return  currentBundle.getString("HttpOlapSessionException_1")
    }

    val httpRecoveryCommandExecutorException_1: String get()  {
       return  currentBundle.getString("HttpRecoveryCommandExecutorException_1")
    }

    val httpRecoveryCommandExecutorException_2: String get()  {
       return  currentBundle.getString("HttpRecoveryCommandExecutorException_2")
    }

    val httpUpgradeServerCommandExecutorException_1: String get()  {
       return  currentBundle.getString("HttpUpgradeServerCommandExecutorException_1")
    }

    val httpUpgradeServerCommandExecutorException_2: String get()  {
       return  currentBundle.getString("HttpUpgradeServerCommandExecutorException_2")
    }

    val httpUpgradeServerCommandExecutorException_3: String get()  {
       return  currentBundle.getString("HttpUpgradeServerCommandExecutorException_3")
    }

    val httpUpgradeServerCommandExecutorException_4: String get()  {
       return  currentBundle.getString("HttpUpgradeServerCommandExecutorException_4")
    }

    val httpUpgradeServerCommandExecutorException_5: String get()  {
       return  currentBundle.getString("HttpUpgradeServerCommandExecutorException_5")
    }

    val httpUpgradeServerCommandExecutorException_6: String get()  {
       return  currentBundle.getString("HttpUpgradeServerCommandExecutorException_6")
    }

    val olapAuthSecurityManagerException_1: String get()  {
       return  currentBundle.getString("OlapAuthSecurityManagerException_1")
    }

    val olapAuthSecurityManagerException_2: String get()  {
       return  currentBundle.getString("OlapAuthSecurityManagerException_2")
    }

    val olapAuthSecurityManagerException_3: String get()  {
       return  currentBundle.getString("OlapAuthSecurityManagerException_3")
    }

    val olapRequestHandleException_1: String get()  {
       return  currentBundle.getString("OlapRequestHandleException_1")
    }

    val olapRequestHandleException_2: String get()  {
       return  currentBundle.getString("OlapRequestHandleException_2")
    }

    /**
     * Each getter does an independent lookup, so reading several of these texts in one message may
     * hit the bundle several times. Within one locale the cached bundle makes the repeated lookups
     * cheap, and no file is reloaded between reads.
     */
    val olapResetAdminPassword_1: String get()  {
       return  currentBundle.getString("OlapResetAdminPassword_1")
    }

    val olapResetAdminPassword_2: String get()  {
       return  currentBundle.getString("OlapResetAdminPassword_2")
    }

    val olapResetAdminPassword_4: String get()  {
       return  currentBundle.getString("OlapResetAdminPassword_4")
    }

    val olapResetAdminPassword_5: String get()  {
       return  currentBundle.getString("OlapResetAdminPassword_5")
    }

    val olapResetAdminPassword_6: String get()  {
       return  currentBundle.getString("OlapResetAdminPassword_6")
    }

    val olapResetAdminPassword_7: String get()  {
       return  currentBundle.getString("OlapResetAdminPassword_7")
    }

    val olapResetAdminPassword_8: String get()  {
       return  currentBundle.getString("OlapResetAdminPassword_8")
    }

    val olapRollbackLogPluginException_1: String get()  {
       return  currentBundle.getString("OlapRollbackLogPluginException_1")
    }

    val olapSecurityManagerException_1: String get()  {
       return  currentBundle.getString("OlapSecurityManagerException_1")
    }

    val olapSecurityManagerException_2: String get()  {
       return  currentBundle.getString("OlapSecurityManagerException_2")
    }

    val olapTrace_1: String get()  {
       return  currentBundle.getString("OlapTrace_1")
    }

    val olapTransactionLogPluginException_1: String get()  {
       return  currentBundle.getString("OlapTransactionLogPluginException_1")
    }

    val olapTransactionLogPluginException_2: String get()  {
       return  currentBundle.getString("OlapTransactionLogPluginException_2")
    }

    val olapWebServerMainException_1: String get()  {
       return  currentBundle.getString("OlapWebServerMainException_1")
    }

     val queryCommandExecutorException_1: String get()  {
       return  currentBundle.getString("QueryCommandExecutorException_1")
    }

    val retryLimitCacheException_1: String get()  {
       return  currentBundle.getString("RetryLimitCacheException_1")
    }

     val setConfigItemFunctionExecutor_description: String get()  {
       return  currentBundle.getString("SetConfigItemFunctionExecutor_description")
    }

    val shiroHelperException_1: String get()  {
       return  currentBundle.getString("ShiroHelperException_1")
    }

    val shiroHelperException_2: String get()  {
       return  currentBundle.getString("ShiroHelperException_2")
    }

    val shiroHelperException_3: String get()  {
       return  currentBundle.getString("ShiroHelperException_3")
    }

    val shiroHelperException_4: String get()  {
       return  currentBundle.getString("ShiroHelperException_4")
    }

    val shiroHelperException_5: String get()  {
       return  currentBundle.getString("ShiroHelperException_5")
    }

    val tcpSessionManagerException_1: String get()  {
       return  currentBundle.getString("TcpSessionManagerException_1")
    }

    /**
     * `thread` and `threadDescription` read separate keys, `Thread` and `ThreadDescription`.
     * Editing the text of one in the properties file leaves the other unchanged, and both must
     * exist in the bundle for their getters to succeed.
     */
    val thread: String get()  {
       return  currentBundle.getString("Thread")
    }

    val tcpReceiveDataException_1: String get()  {
       return  currentBundle.getString("TcpReceiveDataException_1")
    }

    val tokenBuilderException_1: String get()  {
       return  currentBundle.getString("TokenBuilderException_1")
    }

    val traceId: String get()  {
       return  currentBundle.getString("TraceId")
    }

    val transactionCommandFunctionExecutorDescription: String get()  {
       return  currentBundle.getString("TransactionCommandFunctionExecutorDescription")
    }

    /**
     * The null and format cases for the transaction command ids use separate keys. The caller
     * decides which case applies and picks the matching property. Nothing here inspects the ids.
     */
    val transactionCommandIdsFormatException: String get()  {
       return  currentBundle.getString("TransactionCommandIdsFormatException")
    }

    val transactionCommandIdsNullException: String get()  {
       return  currentBundle.getString("TransactionCommandIdsNullException")
    }

    val transactionCommandIdsParam_1: String get()  {
       return  currentBundle.getString("TransactionCommandIdsParam_1")
    }

    /**
     * The transaction trace validation texts come in Null, Format and Number variants for the cell
     * key, and Null and Format variants for the deadline time. Each is a separate key, so adding a
     * validation case means adding both a property here and a matching entry in every locale file.
     */
    val transactionTraceCellKeyFormatException: String get()  {
       return  currentBundle.getString("TransactionTraceCellKeyFormatException")
    }

    val transactionTraceCellKeyNullException: String get()  {
       return  currentBundle.getString("TransactionTraceCellKeyNullException")
    }

    val transactionTraceDeadlineTimeFormatException: String get()  {
       return  currentBundle.getString("TransactionTraceDeadlineTimeFormatException")
    }

    val transactionTraceDeadlineTimeNullException: String get()  {
       return  currentBundle.getString("TransactionTraceDeadlineTimeNullException")
    }

    val transactionTraceFunctionExecutorDescription: String get()  {
       return  currentBundle.getString("TransactionTraceFunctionExecutorDescription")
    }

    /**
     * Like the other trace texts, this one is a fixed string from the bundle. Any range bounds it
     * mentions must be placed by the caller through formatting, since the getter receives no
     * arguments.
     */
    val transactionTraceLimitRangeException: String get()  {
       return  currentBundle.getString("TransactionTraceLimitRangeException")
    }

    val transactionTraceMeasureNameNullException: String get()  {
       return  currentBundle.getString("TransactionTraceMeasureNameNullException")
    }

    /**
     * `TransactionTraceParam_1` through `TransactionTraceParam_5` are five independent keys. The
     * digit names the key only and is not a position the code relies on, so reordering these
     * properties changes nothing.
     */
    val transactionTraceParam_1: String get()  {
       return  currentBundle.getString("TransactionTraceParam_1")
    }

    val transactionTraceParam_2: String get()  {
       return  currentBundle.getString("TransactionTraceParam_2")
    }

    val transactionTraceParam_3: String get()  {
       return  currentBundle.getString("TransactionTraceParam_3")
    }

    val transactionTraceParam_4: String get()  {
       return  currentBundle.getString("TransactionTraceParam_4")
    }

    val transactionTraceParam_5: String get()  {
       return  currentBundle.getString("TransactionTraceParam_5")
    }

    /**
     * This entry follows the trace parameter texts rather than the other cell-key exceptions. The
     * order of declarations in an object has no effect on which text a getter returns.
     */
    val transactionTraceCellKeyNumberException: String get()  {
       return  currentBundle.getString("TransactionTraceCellKeyNumberException")
    }

    val webAccountServiceException_1: String get()  {
       return  currentBundle.getString("WebAccountServiceException_1")
    }

    val webAccountServiceException_2: String get()  {
       return  currentBundle.getString("WebAccountServiceException_2")
    }

    val webOlapConfigItemsException_1: String get()  {
       return  currentBundle.getString("WebOlapConfigItemsException_1")
    }

    val webOlapConfigItemsException_2: String get()  {
       return  currentBundle.getString("WebOlapConfigItemsException_2")
    }

    val webOlapConfigItemsException_3: String get()  {
       return  currentBundle.getString("WebOlapConfigItemsException_3")
    }

    val webOlapConfigItemsException_4: String get()  {
       return  currentBundle.getString("WebOlapConfigItemsException_4")
    }

    /**
     * `webOlapConfigItems_1` and `_2` read keys without the Exception part, separate from the
     * `WebOlapConfigItemsException_n` keys above. Sharing a prefix does not link them in the
     * bundle, and each is looked up on its own.
     */
    val webOlapConfigItems_1: String get()  {
       return  currentBundle.getString("WebOlapConfigItems_1")
    }

    val webOlapConfigItems_2: String get()  {
       return  currentBundle.getString("WebOlapConfigItems_2")
    }

    val zipToolException_1: String get()  {
       return  currentBundle.getString("ZipToolException_1")
    }

    val zipToolException_2: String get()  {
       return  currentBundle.getString("ZipToolException_2")
    }

    val zipToolException_3: String get()  {
       return  currentBundle.getString("ZipToolException_3")
    }

    /**
     * The Jetty texts follow the same lookup as every other property. A session locale without its
     * own bundle gets the Chinese bundle through the fallback in ResBase, so these texts then come
     * back in Chinese.
     */
    val jettyPerformanceDescription: String get()  {
       return  currentBundle.getString("JettyPerformanceDescription")
    }

    val jettyPerformanceException_1: String get()  {
       return  currentBundle.getString("JettyPerformanceException_1")
    }

    val threadDescription: String get()  {
       return  currentBundle.getString("ThreadDescription")
    }

    val commandTypeDescription: String get()  {
       return  currentBundle.getString("CommandTypeDescription")
    }

    val commandIdDescription: String get()  {
       return  currentBundle.getString("CommandIdDescription")
    }

    /**
     * The declared type is non-null String. A lookup never yields null here: a missing key
     * surfaces as an exception from `getString`, which callers must expect if a locale file lacks
     * the entry.
     */
    val traceIdDescription: String get()  {
       return  currentBundle.getString("TraceIdDescription")
    }
}
