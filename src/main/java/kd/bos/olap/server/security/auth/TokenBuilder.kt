package kd.bos.olap.server.security.auth

import io.jsonwebtoken.Claims
import io.jsonwebtoken.ExpiredJwtException
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm

import java.security.PrivateKey
import java.security.PublicKey
import java.util.Date

import kd.bos.olap.tools.Res

object TokenBuilder {
    private const val ISSUER = "Sample Issuer"
    /**
     * Both values are in seconds: 1800 for 30 minutes and 86400 for one day.
     */
    val EXPIRATION = 30 * 60 // 分钟秒数
    val REMEMBEREXPIRATION = 24 * 60 * 60 // 天秒数

    fun getExpirationDate(remember: Boolean = false): Pair<Long, Int> {
        val second = if (remember) REMEMBEREXPIRATION else EXPIRATION
        // Example: at 1,000,123 ms without remember, the expiry is 2,800,123, which is truncated
        // to 2,800,000. A JWT stores expiry in whole seconds, so truncating makes the value read
        // back equal this one.
        val expiry = System.currentTimeMillis() + second * 1000
        return Pair(expiry / 1000 * 1000, second)
    }

    /**
     * The claims are signed with RS256, so only the matching public key verifies them. The result
     * is the protocol followed by the compact token.
     */
    fun build(
        signOlapUserInfo: SignOlapUserInfo,
        protocol: String = OlapAuthSecurityManager.OAuth_PROTOCOL,
        jwtPrivateKey: PrivateKey
    ): String {
        val token = Jwts.builder()
            .setIssuer(ISSUER)
            .setAudience(signOlapUserInfo.name)
            .setExpiration(Date(signOlapUserInfo.expiry))
            .setIssuedAt(Date())
            .claim("roles", signOlapUserInfo.roles)
            .claim("permissions", signOlapUserInfo.permissions)
            .claim("echo", signOlapUserInfo.echo)
            .claim("host", signOlapUserInfo.host)
            .claim("signature", signOlapUserInfo.signature)
            .signWith(SignatureAlgorithm.RS256, jwtPrivateKey)
            .compact()
        return protocol + token
    }

    fun parser(token: String, jwtPublicKey: PublicKey): SignOlapUserInfo {
        // strip "OAuth " prefix
        val noHeaderToken = token.substring(6)

        try {
            val claims = Jwts.parser().setSigningKey(jwtPublicKey).parseClaimsJws(noHeaderToken).body
            return parserSignOlapUserInfo(claims)
        } catch (e: ExpiredJwtException) {
            throw Res.getRuntimeException(Res.tokenBuilderException_1, token)
        }
    }

    private fun parserSignOlapUserInfo(
        claims: Claims
    ): SignOlapUserInfo {
        val audience = claims.audience
        // A missing claim becomes the literal string "null", because toString is called on a null
        // value.
        val olapUserInfo = OlapUserInfo(
            audience,
            claims["roles"].toString(),
            claims["permissions"].toString(),
            claims["echo"].toString(),
            claims["host"].toString(),
            claims.expiration.time
        )
        return SignOlapUserInfo(olapUserInfo, claims["signature"].toString())
    }
}
