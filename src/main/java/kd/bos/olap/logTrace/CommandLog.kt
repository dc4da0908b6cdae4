/*
 * Holds one traced command's cube name, start date, time spent, result and command text, and
 * toString turns it into JSON through the shared mapper.
 */
package kd.bos.olap.logTrace

import kd.bos.olap.tools.JsonHelper

data class CommandLog(
    val cubeName: String,
    val startDate: String,
    var spendTime: Float,
    var returnStr: String?
) {
    companion object {
        private const val Message_Max_Size = 10240
    }

    private var _commandStr: String = ""
    var commandStr: String
        get() = _commandStr
        set(value) {
            // Longer text keeps its first 10208 and last 32 characters joined by " ... ", so a
            // 20000-character command is stored as 10245 characters.
            this._commandStr = if (value.length > Message_Max_Size) {
                "${value.substring(0, Message_Max_Size - 32)} ... ${value.substring(value.length - 32)}"
            } else {
                value
            }
        }

    override fun toString(): String {
        return JsonHelper.mapper.writeValueAsString(this)
    }
}
