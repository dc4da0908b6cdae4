// Stand-in for the engine library: the privilege a health report needs to be seen.
package kd.bos.olapServer2.security

enum class PrivilegeType(val code: Int) {
    None(0)
}
