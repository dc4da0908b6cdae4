// Stand-in for the engine library: restores a cube from the request stream or an SMB share.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.backup.BackupFile
import kd.bos.olapServer2.backup.DirectFile
import kd.bos.olapServer2.backup.SMBBackupFile

@JsonIgnoreProperties(ignoreUnknown = true)
class RecoveryCommandInfo() : CommandInfo() {
    constructor(cubeName: String, source: BackupFile) : this() {
        this.cubeName = cubeName
        this.source = source
    }

    var cubeName: String = ""

    /** As BackupCommandInfo.target. */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = DirectFile::class)
    @JsonSubTypes(JsonSubTypes.Type(value = DirectFile::class, name = "direct"), JsonSubTypes.Type(value = SMBBackupFile::class, name = "smb"))
    var source: BackupFile = DirectFile()
}
