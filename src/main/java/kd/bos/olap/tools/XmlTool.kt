package kd.bos.olap.tools

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Reads and edits the <context-param> name/value pairs of a web.xml.
 */
object XmlTool {
    private const val CONTEXT_PARAM = "context-param"

    fun getConfigPairs(xmlPath: String): Map<String, String> {
        val document = load(xmlPath)
        return contextParams(document).associate { paramText(it, "param-name") to paramText(it, "param-value") }
    }

    /**
     * Sets the value of the named context-param, adding the parameter when it is missing. A null
     * value removes the parameter, so the item falls back to its default.
     */
    @Synchronized
    fun addOrUpdateValue(xmlPath: String, name: String, value: String?) {
        val document = load(xmlPath)
        val param = contextParams(document).firstOrNull { paramText(it, "param-name") == name }
        if (value == null) {
            if (param == null) return
            param.parentNode.removeChild(param)
        } else if (param != null) {
            val valueElement = param.getElementsByTagName("param-value").item(0)
                ?: param.appendChild(document.createElement("param-value"))
            valueElement.textContent = value
        } else {
            val newParam = document.createElement(CONTEXT_PARAM)
            newParam.appendChild(document.createElement("param-name")).textContent = name
            newParam.appendChild(document.createElement("param-value")).textContent = value
            document.documentElement.appendChild(newParam)
        }
        TransformerFactory.newInstance().newTransformer().transform(DOMSource(document), StreamResult(File(xmlPath)))
    }

    private fun load(xmlPath: String): Document {
        val factory = DocumentBuilderFactory.newInstance()
        // A DOCTYPE must not make the parser fetch its DTD.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        return factory.newDocumentBuilder().parse(File(xmlPath))
    }

    private fun contextParams(document: Document): List<Element> {
        val nodes = document.documentElement.getElementsByTagName(CONTEXT_PARAM)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    private fun paramText(param: Element, tagName: String): String =
        param.getElementsByTagName(tagName).item(0)?.textContent?.trim() ?: ""
}
