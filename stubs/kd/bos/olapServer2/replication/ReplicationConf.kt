// Stand-in for the engine library's replication configuration, read from conf/replication.xml.
package kd.bos.olapServer2.replication

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * `<replication><node><vip>...</vip></node></replication>` is a lone node. A master also lists its slaves as
 * `<slave>host:port</slave>` elements, a slave names its `<master>host:port</master>`.
 */
class ReplicationConf(val _node: Node, val slaves: List<String>, val master: String?) {
    class Node(val vip: String)

    val status: ReplicationStatus
        get() = when {
            slaves.isNotEmpty() -> ReplicationStatus.Master
            master != null -> ReplicationStatus.Slave
            else -> ReplicationStatus.None
        }

    companion object {
        /** A missing file is a lone node; [create] and [rootPath] change nothing, as the program ships replication.xml. */
        fun read(file: File, create: Boolean, rootPath: String): ReplicationConf {
            if (!file.exists()) return ReplicationConf(Node(""), emptyList(), null)
            val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
            fun texts(tag: String) = root.getElementsByTagName(tag).let { list -> (0 until list.length).map { (list.item(it) as Element).textContent.trim() } }
            return ReplicationConf(Node(texts("vip").firstOrNull() ?: ""), texts("slave"), texts("master").firstOrNull())
        }
    }
}
