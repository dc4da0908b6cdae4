/*
 * Holds an RSA key pair for signing and checking tokens, plus static helpers for a salted SHA-512
 * signature and for splitting Base64 credentials. TokenBuilder signs with the private key and
 * ShiroAuthorizingRealm verifies with the public key. The realm then uses hash and check together
 * to confirm that a token's signature matches the stored password.
 */
package kd.bos.olap.server.security.auth

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Base64

import kd.bos.olap.tools.Res
import kd.bos.security.exceptions.UnauthorizedException
import kd.bos.security.utils.SecurityUtils

class OlapAuthSecurityManager {
    /**
     * A fresh 2048-bit pair is made for each instance, so a token signed by another instance's
     * private key fails verification against this public key.
     */
    private val keyPair = generateKeyPair()
    val jwtPublicKey: PublicKey
        get() = keyPair.public

    val jwtPrivateKey: PrivateKey
        get() = keyPair.private

    private fun generateKeyPair(): KeyPair {
        val gen = KeyPairGenerator.getInstance("RSA")
        gen.initialize(2048)
        return gen.generateKeyPair()
    }


    companion object {
        const val OAuth_PROTOCOL: String = "OAuth "
        /**
         * Recomputes sha512Hash of "key:value" salted with key and throws unless it equals sign;
         * this is the same formula as hash, so check(k, v, hash(k, v)) passes.
         */
        fun check(key: String, value: String, sign: String) {
            if (SecurityUtils.sha512Hash("$key:$value", key) != sign) {
                throw Res.getRuntimeException(Res.olapAuthSecurityManagerException_1)
            }
        }

        fun decodeBase64(baseCode: String): Pair<String, String> {
            if (baseCode.isEmpty()) {
                throw UnauthorizedException(Res.httpCommandExecutorException_1)
            }

            val valueBytes = baseCode.toByteArray()
            val bytes = Base64.getDecoder().decode(valueBytes)
            // The bytes are decoded with the platform default charset.
            val text = String(bytes)
            // The random part follows the last colon, so the password may hold colons itself; a
            // decoded value with no colon fails with IllegalArgumentException.
            require(text.contains(":"))
            return Pair(text.substringBeforeLast(":"), text.substringAfterLast(":"))
        }

        fun hash(key: String, value: String): String {
            return SecurityUtils.sha512Hash("$key:$value", key)
        }
    }
}
