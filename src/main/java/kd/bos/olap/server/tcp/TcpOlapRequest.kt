/*
 * Exposes an incoming message's ext properties as request headers. The PropertyBag is built from
 * the list on the first getProperty call and reused after that, and a missing name returns the
 * caller's default.
 */
package kd.bos.olap.server.tcp

import java.io.InputStream
import kd.bos.olap.server.session.IOlapRequest
import kd.bos.olapServer2.common.PropertyBag

/**
 * tcp请求
 */
class TcpOlapRequest(private val extPropertiesList: List<RequestMessageInfo.Property>, override val inputStream: InputStream) : IOlapRequest {
	/**
	 * 请求头
	 */
	private var _properties: Map<String, String>? = null

	override fun getProperty(name: String, default: String): String {
		if (_properties == null) {
			val bag = PropertyBag()
			extPropertiesList.forEach { e -> bag[e.key] = e.value }
			_properties = bag
		}

		return _properties!![name] ?: default
	}
}
