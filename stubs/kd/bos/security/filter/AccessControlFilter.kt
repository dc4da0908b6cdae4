// Stand-in for the security framework: a filter that lets a request on only when access is allowed or the denial is handled.
package kd.bos.security.filter

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse

abstract class AccessControlFilter : Filter {
    protected abstract fun isAccessAllowed(request: ServletRequest, response: ServletResponse?, configValue: Array<String>?): Boolean

    /** Returns false when the request must stop here; the response has then been written. */
    protected abstract fun onAccessDenied(request: ServletRequest, response: ServletResponse, configValue: Array<String>?): Boolean

    override fun init(filterConfig: FilterConfig) {}

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        if (isAccessAllowed(request, response, null) || onAccessDenied(request, response, null)) {
            chain.doFilter(request, response)
        }
    }

    override fun destroy() {}
}
