/*
 * Pairs copied user claims with the signature that sign computed over them.
 */
package kd.bos.olap.server.security.auth

class SignOlapUserInfo(info: OlapUserInfo, val signature: String) :
    OlapUserInfo(info.name, info.roles, info.permissions, info.echo, info.host, info.expiry)
