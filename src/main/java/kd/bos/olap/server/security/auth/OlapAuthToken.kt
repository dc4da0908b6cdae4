package kd.bos.olap.server.security.auth

import kd.bos.security.authc.IAuthenticationToken

/**
 * The whole "OAuth <jwt>" text is principal, credentials and string form alike.
 */
class OlapAuthToken(private val token: String) : IAuthenticationToken {
    override fun getPrincipal(): Any = token

    override fun getCredentials(): Any = token

    override fun toString(): String = token
}
