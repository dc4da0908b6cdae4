// Stand-in for the security framework: the per-request filter of the /mdd context.
package kd.bos.security.filter

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import kd.bos.security.config.Ini
import kd.bos.security.mgt.DefaultSecurityManager
import kd.bos.security.realm.AuthorizingRealm
import kd.bos.security.subject.Subject
import kd.bos.security.utils.ThreadContext

/**
 * Reads the context parameter "mddConfigLocations" ("file://<path of mdd.ini>"). In that file,
 * [main] names the realm ("mddRealm = <class>") and the filters ("<name> = <class>"); [urls] maps
 * path patterns ("*" within a segment, "**" across segments) to "anon" or a filter name, the first
 * match winning. For each request the security manager and a fresh subject are bound to the thread
 * and removed afterwards.
 */
class MddFilter : Filter {
    private lateinit var securityManager: DefaultSecurityManager
    private val chains = ArrayList<Pair<Regex, Filter?>>()

    override fun init(filterConfig: FilterConfig) {
        val ini = Ini.read(filterConfig.servletContext.getInitParameter("mddConfigLocations").removePrefix("file://"))
        val main = ini.getSection("main")
        val filters = HashMap<String, Filter>()
        main.entries.forEach { (name, className) ->
            val instance = Class.forName(className).getDeclaredConstructor().newInstance()
            if (name == "mddRealm") {
                securityManager = DefaultSecurityManager(instance as AuthorizingRealm)
            } else {
                filters[name] = (instance as Filter).apply { init(filterConfig) }
            }
        }
        ini.getSection("urls").entries.forEach { (pattern, name) ->
            val filter = if (name == "anon") null else filters[name] ?: throw IllegalArgumentException("unknown filter $name in [urls]")
            chains.add(toRegex(pattern) to filter)
        }
    }

    private fun toRegex(pattern: String): Regex = Regex(pattern.split("/**").joinToString("(/.*)?") { part ->
        part.split("*").joinToString("[^/]*") { Regex.escape(it) }
    })

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        ThreadContext.bind(securityManager)
        ThreadContext.bind(Subject(securityManager))
        try {
            val path = (request as HttpServletRequest).servletPath + (request.pathInfo ?: "")
            val filter = chains.firstOrNull { it.first.matches(path) }?.second
            if (filter == null) chain.doFilter(request, response) else filter.doFilter(request, response, chain)
        } finally {
            ThreadContext.remove()
        }
    }

    override fun destroy() {}
}
