/*
 * Writes an Ini to a file as text. Each section becomes a [name] line, followed by one "key =
 * value" line per entry, in the Ini's iteration order.
 */
package kd.bos.olap.tools

import kd.bos.olapServer2.common.Paths
import kd.bos.security.config.Ini

object IniWriter {
    fun save(iniSource: Ini, file: String) {
        val stream = Paths.createOutputStream(file)
        val writer = stream.writer()
        // use closes the buffered writer, and with it the file stream, even when writing fails.
        writer.buffered().use { w ->
            val items = iniSource.entries.iterator()
            while (items.hasNext()) {
                val section = items.next()
                w.append("[${section.key}]")
                w.appendln()
                val secItems = section.value.entries.iterator()
                while (secItems.hasNext()) {
                    val item = secItems.next()
                    w.append("${item.key} = ${item.value}")
                    w.appendln()
                }
            }
        }
    }
}
