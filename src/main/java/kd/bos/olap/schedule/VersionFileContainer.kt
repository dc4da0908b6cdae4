/*
 * Keeps an in-memory map from cube name to version string, persisted as JSON in version.dat under
 * the given backup directory. put, get and remove change only memory. save writes the whole map,
 * and load replaces it with the file's contents, so callers must save after edits to keep them.
 */
package kd.bos.olap.schedule

import java.io.File
import java.util.HashMap
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.common.Paths

class VersionFileContainer(backupPath: String) {
    private  var versionFile: File
    private  var versionMap: HashMap<String,String>

    init {
        versionFile = Paths.toFile("$backupPath/version.dat")
        versionMap = HashMap()
    }

    fun put(cubeName: String, version: String) {
        versionMap[cubeName] = version
    }

    operator fun get(cubeName: String): String? {
        return versionMap[cubeName]
    }

    fun remove(cubeName: String) {
        versionMap.remove(cubeName)
    }

    /**
     * Returns false and leaves the current map untouched when the file is missing; otherwise the
     * map is replaced entirely, discarding unsaved entries.
     */
    fun load(): Boolean {
        if (!versionFile.exists()) {
            return false
        }
        versionMap = JsonHelper.mapper.readValue(versionFile, HashMap::class.java) as HashMap<String, String>
        return true
    }

    fun save() {
        // Overwrites version.dat with the whole current map.
        JsonHelper.mapper.writeValue(versionFile, versionMap)
    }

    override fun toString(): String {
        return with(StringBuilder(128)) {
            append("VersionFileContainer($versionFile):{")
            for ((key, value) in versionMap) {
                append("$key=$value,")
            }
            append('}')
            toString()
        }
    }
}
