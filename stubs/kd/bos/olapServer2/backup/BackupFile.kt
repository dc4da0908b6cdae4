// Stand-in for the engine library: where a cube backup goes to or comes from, and the rows of a redo trace.
package kd.bos.olapServer2.backup

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** The target of a backup or the source of a recovery: {"type":"direct"} (the default) or {"type":"smb","url":...,"userName":...,"password":...}. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = DirectFile::class)
@JsonSubTypes(JsonSubTypes.Type(value = DirectFile::class, name = "direct"), JsonSubTypes.Type(value = SMBBackupFile::class, name = "smb"))
abstract class BackupFile

/** The backup travels in the request or response body itself. */
class DirectFile : BackupFile()

/** A file on an SMB share, `smb://<userName>:<password>@<url>`; the caller does the SMB transfer. */
class SMBBackupFile : BackupFile() {
    var url: String = ""
    var userName: String = ""
    /** Read from JSON but never written, so command texts in the logs leave it out. */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    var password: String = ""
}

/** One committed write to a traced cell: [cellKeyIndex] is the position of the cell in the traced key list. */
class RedoRecordTraceInfo(
    val transactionId: Long,
    val time: String?,
    val value: Any?,
    val storageName: String,
    val cellKeyIndex: Int
)
