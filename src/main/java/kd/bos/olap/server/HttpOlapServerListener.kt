package kd.bos.olap.server

import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener

/**
 * Declared in conf/web.xml: creates the one HttpOlapServer from the context's init-params before the servlets start,
 * and closes it when Jetty stops the context.
 */
class HttpOlapServerListener : ServletContextListener {
    override fun contextInitialized(sce: ServletContextEvent) {
        HttpOlapServer.current = HttpOlapServer(sce.servletContext)
    }

    override fun contextDestroyed(sce: ServletContextEvent) {
        HttpOlapServer.current.close()
    }
}
