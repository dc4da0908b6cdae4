package kd.bos.olap.server

import javax.ws.rs.core.Application

import kd.bos.olap.server.security.WebAccountService
import kd.bos.olap.server.security.WebAnonymousService
import kd.bos.olap.server.security.exception.WebExceptionMapperSupport

import org.glassfish.jersey.jackson.JacksonFeature

/**
 * The JAX-RS application of the /mdd context (web console, token login), declared in conf/mdd.xml.
 */
class WebOlapApplication : Application() {
    private val singletons: Set<Any> = HttpOlapServer.current.let {
        setOf(WebAccountService(it), WebAnonymousService(it), CoreService(it), DbManageService(it), WebExceptionMapperSupport(), JacksonFeature())
    }

    override fun getSingletons(): Set<Any> = singletons
}
