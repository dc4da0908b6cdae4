// Stand-in for the engine library: restores a cube from the request stream or an SMB share.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import kd.bos.olapServer2.backup.BackupFile
import kd.bos.olapServer2.backup.DirectFile

@JsonIgnoreProperties(ignoreUnknown = true)
class RecoveryCommandInfo() : CommandInfo() {
    constructor(cubeName: String, source: BackupFile) : this() {
        this.cubeName = cubeName
        this.source = source
    }

    var cubeName: String = ""

    var source: BackupFile = DirectFile()
}
