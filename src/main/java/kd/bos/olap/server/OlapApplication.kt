package kd.bos.olap.server

import javax.ws.rs.core.Application

import kd.bos.olap.server.exception.ExceptionMapperSupport

import org.glassfish.jersey.jackson.JacksonFeature

/**
 * The JAX-RS application of the /bos-olap-webserver context (HTTP Basic clients), declared in conf/web.xml.
 */
class OlapApplication : Application() {
    private val singletons: Set<Any> = HttpOlapServer.current.let {
        setOf(CoreService(it), DbManageService(it), AccountService(it), ExceptionMapperSupport(), SeverVersionRequestFilter(), JacksonFeature())
    }

    override fun getSingletons(): Set<Any> = singletons
}
