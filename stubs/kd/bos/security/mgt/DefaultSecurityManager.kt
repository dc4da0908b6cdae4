// Stand-in for the security framework: authenticates tokens through one realm.
package kd.bos.security.mgt

import kd.bos.security.authc.IAuthenticationToken
import kd.bos.security.exceptions.AuthenticationException
import kd.bos.security.realm.AuthorizingRealm
import kd.bos.security.subject.ISubject
import kd.bos.security.subject.Subject

class DefaultSecurityManager(var realm: AuthorizingRealm) {
    /**
     * Returns a new authenticated subject; nothing is bound to the thread. Realm failures that are
     * not AuthenticationExceptions come out wrapped, as the cause of one.
     */
    fun login(subject: ISubject?, token: IAuthenticationToken): ISubject {
        val realm = realm
        if (!realm.supports(token)) {
            throw AuthenticationException("the realm ${realm.getName()} does not support ${token.javaClass.simpleName}")
        }
        val info = try {
            realm.authenticate(token)
        } catch (e: AuthenticationException) {
            throw e
        } catch (e: Throwable) {
            throw AuthenticationException(e.message, e)
        }
        return Subject(this, info.getPrincipals())
    }
}
