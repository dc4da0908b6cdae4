// Stand-in for the security framework: an ini file as an ordered map of sections.
package kd.bos.security.config

import java.io.File
import kd.bos.security.mgt.DefaultSecurityManager
import kd.bos.security.realm.IniRealm

class Ini : LinkedHashMap<String, Ini.Section>() {
    /** A missing section gives an empty one that is not added. */
    fun getSection(name: String): Section = this[name] ?: Section(name)

    fun removeSection(name: String) = remove(name)

    /** An ordered String map; not a kotlin Map, so that forEach hands out entries that can be set. */
    class Section(val name: String) {
        private val map = LinkedHashMap<String, String>()
        val keys: MutableSet<String> get() = map.keys
        val entries: MutableSet<MutableMap.MutableEntry<String, String>> get() = map.entries

        operator fun get(key: String): String? = map[key]
        operator fun set(key: String, value: String) = map.set(key, value)
        fun put(key: String, value: String): String? = map.put(key, value)
        fun remove(key: String): String? = map.remove(key)
        fun containsKey(key: String): Boolean = map.containsKey(key)
        fun forEach(action: (MutableMap.MutableEntry<String, String>) -> Unit) = map.entries.forEach(action)
    }

    companion object {
        /**
         * "[name]" starts a section; other lines are "key = value", split at the first "=".
         * Blank lines, comments ("#", ";") and lines before the first section are skipped.
         */
        fun read(path: String): Ini {
            val ini = Ini()
            var section: Section? = null
            File(path).readLines(Charsets.UTF_8).forEach { raw ->
                val line = raw.removePrefix("\uFEFF").trim()
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) return@forEach
                if (line.startsWith("[") && line.endsWith("]")) {
                    val name = line.substring(1, line.length - 1).trim()
                    section = ini.getOrPut(name) { Section(name) }
                } else {
                    val key = line.substringBefore("=").trim()
                    section?.put(key, if (line.contains("=")) line.substringAfter("=").trim() else "")
                }
            }
            return ini
        }

        fun createSecurityManager(ini: Ini): DefaultSecurityManager = DefaultSecurityManager(IniRealm(ini))
    }
}
