// Stand-in for the security framework: the exceptions it throws.
package kd.bos.security.exceptions

open class AuthenticationException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

class UnknownAccountException(message: String) : AuthenticationException(message)

class IncorrectCredentialsException(message: String) : AuthenticationException(message)

class UnauthorizedException(message: String) : RuntimeException(message)

class UnavailableSecurityManagerException(message: String) : RuntimeException(message)
