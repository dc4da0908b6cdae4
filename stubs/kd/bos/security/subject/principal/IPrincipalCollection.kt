// Stand-in for the security framework: the principal of an authenticated subject.
package kd.bos.security.subject.principal

interface IPrincipalCollection {
    val primaryPrincipal: Any
}

class SimplePrincipalCollection(override val primaryPrincipal: Any) : IPrincipalCollection {
    override fun toString(): String = primaryPrincipal.toString()
}
