// Stand-in for the security framework: the roles and permissions granted to a subject.
package kd.bos.security.authz

interface IAuthorizationInfo {
    val roles: Collection<String>
    val stringPermissions: Collection<String>
}

class SimpleAuthorizationInfo : IAuthorizationInfo {
    override val roles = LinkedHashSet<String>()
    override val stringPermissions = LinkedHashSet<String>()

    fun addRoles(roles: Collection<String>) {
        this.roles.addAll(roles)
    }

    fun addStringPermissions(permissions: Collection<String>) {
        stringPermissions.addAll(permissions)
    }
}
