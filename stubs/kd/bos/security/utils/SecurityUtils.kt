// Stand-in for the security framework: the thread's security manager and subject, and the password hashes.
package kd.bos.security.utils

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kd.bos.security.exceptions.UnavailableSecurityManagerException
import kd.bos.security.mgt.DefaultSecurityManager
import kd.bos.security.subject.ISubject

/** Bound by the MddFilter for the time of one /mdd request, and nowhere else. */
object ThreadContext {
    private val boundSecurityManager = ThreadLocal<DefaultSecurityManager>()
    private val boundSubject = ThreadLocal<ISubject>()

    fun getSecurityManager(): DefaultSecurityManager? = boundSecurityManager.get()

    fun getSubject(): ISubject? = boundSubject.get()

    fun bind(securityManager: DefaultSecurityManager) = boundSecurityManager.set(securityManager)

    fun bind(subject: ISubject) = boundSubject.set(subject)

    fun remove() {
        boundSecurityManager.remove()
        boundSubject.remove()
    }
}

object SecurityUtils {
    private const val PBKDF2_ITERATIONS = 10000
    private const val PBKDF2_KEY_BITS = 1024

    fun getSubject(): ISubject =
        ThreadContext.getSubject() ?: throw UnavailableSecurityManagerException("no security manager is bound to this thread")

    /** hex(SHA-512(salt + source)), both UTF-8: 128 hex characters. */
    fun sha512Hash(source: String, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-512")
        digest.update(salt.toByteArray(Charsets.UTF_8))
        return toHex(digest.digest(source.toByteArray(Charsets.UTF_8)))
    }

    /** PBKDF2WithHmacSHA512 with a 1024-bit key and the salt's UTF-8 bytes: 256 hex characters. */
    fun pbkdf2Hash(password: String, salt: String): String {
        val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(Charsets.UTF_8), PBKDF2_ITERATIONS, PBKDF2_KEY_BITS)
        return toHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).encoded)
    }

    private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
