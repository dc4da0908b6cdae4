/*
 * Pairs a token with its expiry and serializes itself to JSON through the shared mapper;
 * emptyToken holds an empty token and expiry "0".
 */
package kd.bos.olap.server.security.auth

import kd.bos.olap.tools.JsonHelper

class TokenResult(val token: String, val expiry: String) {
    override fun toString(): String {
        return JsonHelper.mapper.writeValueAsString(this)
    }

    companion object {
        val emptyToken = TokenResult("", "0")
    }
}
