package kd.bos.olap.server.security.auth

open class OlapUserInfo(
    val name: String,
    val roles: String,
    val permissions: String,
    val echo: String,
    val host: String,
    val expiry: Long
) {
    /**
     * The text the token's signature covers. It is built from the claims alone, so a parsed token
     * gives the same key as the one that was signed.
     */
    val signKey: String
        get() = "$name:$roles:$permissions:$echo:$host:$expiry"

    fun sign(encryptPwd: String): SignOlapUserInfo {
        return SignOlapUserInfo(this, OlapAuthSecurityManager.hash(signKey, encryptPwd))
    }
}
