/*
 * Rejects a request whose MinServerVersion header names a version higher than the running server's
 * version by throwing an exception built by Res. Requests without that header, or whose context is
 * not a Jersey ContainerRequest, pass without a check.
 */
package kd.bos.olap.server

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Version

import org.glassfish.jersey.server.ContainerRequest

class SeverVersionRequestFilter : ContainerRequestFilter {
    override fun filter(requestContext: ContainerRequestContext?) {
        if (requestContext is ContainerRequest) {
            val reqMinServerVersion = requestContext.getHeaderString("MinServerVersion")
            if (reqMinServerVersion != null) checkServerVersion(reqMinServerVersion)
        }
    }

    private fun checkServerVersion(reqMinServerVersion: String) {
        val requiredVersion = Version.createVersion(reqMinServerVersion)
        val currentVersion = Version.currentVersion
        // When the current version is unknown, every request that carries the header fails, with a
        // different message.
        if (currentVersion == null) {
            throw Res.getRuntimeException(Res.httpCommandExecutorException_9)
        } else {
            // A higher required version gives compareTo > 0 and a throw, while an equal version
            // passes.
            if (requiredVersion.compareTo(currentVersion) > 0) {
                throw Res.getRuntimeException(Res.httpCommandExecutorException_8, currentVersion, reqMinServerVersion)
            }
        }
    }
}
