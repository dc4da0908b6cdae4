/*
 * Serves GET /anonymous/version as plain text: the package's manifest specification version if
 * present, otherwise Version.currentVersion's string, otherwise an empty string.
 */
package kd.bos.olap.server.security

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer2.common.Version

/**
 * 匿名访问的服务实现
 */
@Path("/anonymous")

class WebAnonymousService(olapServer: HttpOlapServer) {


    //版本信息

    @GET
    @Path("/version")
    @Produces("text/plain")
    fun getCurrentVersion(): String {
        var ver = this::class.java.`package`.specificationVersion
        if (ver == null)ver = Version.currentVersion?.stringValue ?: ""
        return ver
    }
}
