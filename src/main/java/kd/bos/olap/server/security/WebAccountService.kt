/*
 * Exposes JAX-RS POST endpoints under /account for login, token refresh, the one-time admin
 * password setup and admin-only management of ordinary accounts. Each account is a key in the
 * users section of an Ini held by the security manager, valued "encryptedPassword" or
 * "encryptedPassword,roles", and its per-user salt is stored in a salts section. Incoming
 * passwords are Base64-decoded into a password and a random string, which are then checked against
 * a sign header; a successful login or refresh returns a TokenResult holding a JWT. Every write
 * rebuilds the Ini, edits it and saves it while holding the security manager's monitor. All
 * endpoints except adminHasSetPassword and getNormalAccount run inside traceUserAction, which
 * pushes the request locale and logs the outcome.
 */
package kd.bos.olap.server.security

import java.util.UUID

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Consumes
import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType

import kd.bos.olap.server.AccountService
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.http.getLocale
import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.server.security.auth.OlapUserInfo
import kd.bos.olap.server.security.auth.SignOlapUserInfo
import kd.bos.olap.server.security.auth.TokenBuilder
import kd.bos.olap.server.security.auth.TokenResult
import kd.bos.olap.server.security.log.UserLogger
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.OlapContext
import kd.bos.security.config.Ini
import kd.bos.security.exceptions.UnavailableSecurityManagerException
import kd.bos.security.utils.SecurityUtils
import kd.bos.security.utils.ThreadContext

@Path("/account")
class WebAccountService(olapServer: HttpOlapServer) {

    /**
     * Used only by adminHasSetPassword.
     */
    private val accountService = AccountService(olapServer)

    /**
     * Its monitor guards every Ini rebuild-edit-save sequence in this class, so concurrent account
     * changes cannot overwrite each other's saved Ini.
     */
    internal val securityManager = olapServer.securityManager
    /**
     * Provides the JWT private key used to build tokens and the public key used to parse them in
     * getCurrentUser.
     */
    internal val authSecurityManager = olapServer.authSecurityManager

    /**
     * Built from the auth security manager; traceUserAction uses it to log each request's outcome.
     */
    private val userLogger = UserLogger(authSecurityManager)

    /**
     * 判断Admin是否已设置密码
     * */
    @POST
    @Path("/adminHasSetPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun adminHasSetPassword(): Boolean {
        // Unlike the other endpoints, this one is not wrapped in traceUserAction, so it is not
        // logged and no locale is pushed.
        return accountService.adminHasSetPassword()
    }

    /**
     * 设置Admin密码
     * */
    @POST
    @Path("/setAdminPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    fun setAdminPassword(
            @HeaderParam("password") password: String,
            @HeaderParam("sign") sign: String,
            @Context request: HttpServletRequest
    ): String {
        // The empty-password check runs first. The adminHasSetPassword check makes the endpoint
        // usable once, because the flag is set only after the password has been stored and the
        // token built.
        return this.traceUserAction(request) {
            if (password.isEmpty()) throw Res.getRuntimeException(Res.accountServiceException_2)
            if (securityManager.adminHasSetPassword)
                throw Res.getRuntimeException(Res.accountServiceException_1)
            //decode
            val (realPassword, randomStr) = OlapAuthSecurityManager.decodeBase64(password)
            //check
            OlapAuthSecurityManager.check(password, randomStr, sign)
            //set admin password
            modifyPassword("admin", realPassword)
            //build token
            val userName = "admin"
            // Reads back the hash that modifyPassword just wrote, so the token's signing key comes
            // from the new stored password. If the hash is missing, require throws
            // IllegalArgumentException, which traceUserAction logs and rethrows.
            val encryptedPwd = securityManager.getPasswordByUserName(userName)
            require(encryptedPwd != null)
            val roles = "admin"
            val permissions = ""
            // A fresh random echo for each token, combined with the stored hash, gives a different
            // signing key every time, even when the password is unchanged.
            val echo = UUID.randomUUID().toString()
            val encryptPwd = OlapAuthSecurityManager.hash(echo, encryptedPwd)
            val host = request.remoteHost
            // Uses the default expiration without a rememberMe flag. The first element goes into
            // the signed user info, and the second is returned to the client.
            val expiration = TokenBuilder.getExpirationDate()
            val userInfo = OlapUserInfo(userName, roles, permissions, echo, host, expiration.first)
            val token = TokenBuilder.build(userInfo.sign(encryptPwd), jwtPrivateKey = authSecurityManager.jwtPrivateKey)
            // Set only after every earlier step has succeeded, so an exception at any point leaves
            // setup open for another attempt.
            securityManager.adminHasSetPassword = true
            return@traceUserAction TokenResult(token, expiration.second.toString()).toString()
        }
    }


    /**
     * 刷新令牌
     * */
    @POST
    @Path("/refreshToken")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun refreshToken(
            @HeaderParam("rememberMe") rememberMe: Boolean,
            @Context request: HttpServletRequest
    ): String {
        return this.traceUserAction(request) {
            val currentUser = this.getCurrentUser()
            val userName = currentUser.name
            // Milliseconds left before the current token expires. For example, an expiry 10
            // minutes away gives 600000, which allows a refresh; 20 minutes away gives 1200000,
            // and an expired token gives 0 or less, and both return the empty token.
            val distant = currentUser.expiry - System.currentTimeMillis()
            // 仅在令牌过期前15分钟内允许刷新
            if (distant <= 0 || distant >= 900000L) return@traceUserAction TokenResult.emptyToken.toString()
            // Re-reads the stored row so the new token carries the current hash and roles; a user
            // removed since login gets the empty token.
            val userRow = this.securityManager.getUserRowByUserName(userName)
            val token = if (userRow != null) {
                // The row is "hash,roles". limit = 2 keeps any commas in the roles list inside the
                // second part; a user without roles is stored as the bare hash.
                val shiroPassword = userRow.split(",", limit = 2)[0]
                val shiroRoles = userRow.split(",", limit = 2).getOrElse(1) { "" }
                val permissions = ""
                val echo = UUID.randomUUID().toString()
                // The signing key is derived from the stored hash and a new echo, the same way as
                // in login.
                val encryptPwd = OlapAuthSecurityManager.hash(echo, shiroPassword)
                val host = request.remoteHost
                val expiration = TokenBuilder.getExpirationDate(rememberMe)
                val userInfo = OlapUserInfo(userName, shiroRoles, permissions, echo, host, expiration.first)
                val jwt = TokenBuilder.build(userInfo.sign(encryptPwd), jwtPrivateKey = authSecurityManager.jwtPrivateKey)
                TokenResult(jwt, expiration.second.toString()).toString()
            } else {
                TokenResult.emptyToken.toString()
            }
            return@traceUserAction token
        }
    }

    /**
     * 登录
     * */
    @POST
    @Path("/login")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun accountLogin(
            @HeaderParam("userName") userName: String,
            @HeaderParam("password") password: String,
            @HeaderParam("rememberMe") rememberMe: Boolean,
            @HeaderParam("sign") sign: String,
            @HeaderParam("version") version: String?,
            @Context request: HttpServletRequest
    ): String {

        // Checked before traceUserAction, so a missing version header is neither logged nor raised
        // under the request locale.
        if (version == null) {
            throw Res.getRuntimeException(Res.accountServiceException_9)
        }

        return this.traceUserAction(request) {
            // Both headers must be non-empty before decoding is attempted.
            if (userName.isEmpty() || password.isEmpty()) throw Res.getRuntimeException(Res.accountServiceException_2)
            //decode
            val (realPassword, randomStr) = OlapAuthSecurityManager.decodeBase64(password)
            //check sign
            OlapAuthSecurityManager.check(password, randomStr, sign)
            //check 认证器
            if (ThreadContext.getSecurityManager() == null)
                // The login path needs a security manager bound to the current thread before it
                // can look up the subject.
                throw UnavailableSecurityManagerException(Res.httpCommandExecutorException_3)
            //判定是否已经认证
            val currentUser = SecurityUtils.getSubject()
            // An already authenticated subject skips all credential checks and falls through to
            // the generic failure at the end.
            if (!currentUser.isAuthenticated) {
                val securityManager = HttpOlapServer.current.securityManager
                //检查是否已经被锁定
                val retryLimitCache = securityManager.retryLimitCache
                // The lock check runs before the stored row is read or any password is compared.
                retryLimitCache.checkLock(userName)
                //获取真实密码
                val userRow = securityManager.getUserRowByUserName(userName)
                if (userRow != null) {
                    val shiroPassword = userRow.split(",", limit = 2)[0]
                    val shiroRoles = userRow.split(",", limit = 2).getOrElse(1) { "" }
                    val shiroSalt = securityManager.getSaltByUserName(userName)
                    // When the stored hash is empty, no comparison is made and the retry counter
                    // is not increased; the call goes straight to the generic failure.
                    if (!shiroPassword.isEmpty()) {
                        // Recomputes the hash from the decoded password and the user's stored
                        // salt, then compares it with the stored hash.
                        if (shiroPassword == OlapSecurityManager.getEncryptedPassword(userName, realPassword, shiroSalt)) {
                            // A successful login clears the user's retry count; only a wrong
                            // password for an existing user with a non-empty hash increases it.
                            retryLimitCache.remove(userName)
                            // 要封装一次放入jwt的token中
                            val permissions = ""
                            val echo = OlapSecurityManager.generateUUIDString()
                            val encryptPwd = OlapAuthSecurityManager.hash(echo, shiroPassword)
                            val host = request.remoteHost
                            val expiration = TokenBuilder.getExpirationDate(rememberMe)
                            val userInfo = OlapUserInfo(userName, shiroRoles, permissions, echo, host, expiration.first)
                            val jwtToken = TokenBuilder.build(userInfo.sign(encryptPwd), jwtPrivateKey = authSecurityManager.jwtPrivateKey)
                            return@traceUserAction TokenResult(jwtToken, expiration.second.toString()).toString()
                        }
                        // Unknown users never reach this line, so their failed attempts are not
                        // counted.
                        retryLimitCache.increase(userName)
                    }
                }
            }
            // The same error is raised for an unknown user, a wrong password, an empty stored hash
            // or an already authenticated subject.
            throw Res.getRuntimeException(Res.webAccountServiceException_1)
        }
    }


    /**
     * 用户相关操作监控
     * */
    private fun traceUserAction(request: HttpServletRequest, action: () -> String): String {
        // 进行国际化
        val locale = getLocale(request)
        // 加入上下文
        OlapContext.push(locale)
        // The action runs between the locale push and the pop in finally, so messages raised
        // inside it are built under the request locale.
        return try {
            val result: String = action()
            // Success is logged only after the action has returned its result.
            this.userLogger.success(this.userLogger.buildPreMessage(request))
            result
        } catch (e: Exception) {
            //记录操作失败的情况
            this.userLogger.failed(this.userLogger.buildPreMessage(request), e.message.let {
                // A null or empty exception message is replaced with a formatted message that
                // includes the exception class, so every failure log carries some text.
                if (it == null || it.isEmpty()) {
                    String.format(Res.exceptionMapperSupportException_1, e::class.java)
                } else {
                    it
                }
            })
            // Rethrows the original exception, so the client receives the same error that was
            // logged.
            throw e
        } finally {
            // Pops the same locale that was pushed, even when the action fails.
            OlapContext.pop(locale)
        }
    }

    /**
     * 获取当前的用户
     * */
    fun getCurrentUser(): SignOlapUserInfo {
        // A null subject, or one that is not authenticated, leads to the exception below.
        val currentUser = SecurityUtils.getSubject()
        if (currentUser != null && currentUser.isAuthenticated) {
            // The principals' string form is parsed as a JWT and verified with the public key;
            // refreshToken reads its expiry, and modifySelfPassword reads its name.
            val json = currentUser.principals.toString()
            return TokenBuilder.parser(json, jwtPublicKey = this.authSecurityManager.jwtPublicKey)
        }
        throw RuntimeException(Res.webAccountServiceException_2)
    }

    /**
     * 验证admin角色
     * */
    private fun checkAdminRole() {
        val currentUser = SecurityUtils.getSubject()
        // Admin endpoints call this before traceUserAction, so a rejected non-admin call is not
        // logged by UserLogger.
        if (!currentUser.hasRole("admin")) {
            throw Res.getRuntimeException(Res.shiroHelperException_5, "admin")
        }
    }

    /**
     * 修改自身密码
     * */
    @POST
    @Path("/modifyPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifySelfPassword(@HeaderParam("oldPassword") oldPassword: String, @HeaderParam("newPassword") newPassword: String, @HeaderParam("sign") sign: String, @Context request: HttpServletRequest): String {
        return this.traceUserAction(request) {
            // Uses the running server's security manager rather than this instance's field.
            val securityManager = HttpOlapServer.current.securityManager
            val userName = this.getCurrentUser().name
            val realOldPassword = securityManager.getPasswordByUserName(userName)
            //decode
            val (oldPwd, randomStr) = OlapAuthSecurityManager.decodeBase64(oldPassword)
            //检查是否已经被锁定
            val retryLimitCache = securityManager.retryLimitCache
            retryLimitCache.checkLock(userName)
            val salt = securityManager.getSaltByUserName(userName)
            // When the user has no stored password, the old-password comparison is skipped. A
            // mismatch increases the retry counter and throws.
            if (realOldPassword != null && realOldPassword != OlapSecurityManager.getEncryptedPassword(userName, oldPwd, salt)) {
                retryLimitCache.increase(userName)
                throw Res.getRuntimeException(Res.accountServiceException_3)
            }
            // The retry counter is cleared as soon as the old password matches, before the new
            // password and the sign are checked.
            retryLimitCache.remove(userName)
            if (newPassword.isEmpty())
                throw Res.getRuntimeException(Res.accountServiceException_2)
            // The new header's random string is discarded. The sign is verified with the old
            // header's random string and covers the user name plus both headers still in Base64
            // form.
            val (realPassword, _) = OlapAuthSecurityManager.decodeBase64(newPassword)
            //check
            OlapAuthSecurityManager.check(userName + oldPassword + newPassword, randomStr, sign)
            //更新密码
            modifyPassword(userName, realPassword)
            return@traceUserAction "true"
        }


    }

    /**
     * 新增普通账户
     * */
    @POST
    @Path("/admin/addNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun addNormalAccount(
            @HeaderParam("newUserName") newUserName: String,
            @HeaderParam("newPassword") newPassword: String,
            @HeaderParam("roles") roles: String,
            @HeaderParam("sign") sign: String,
            @Context request: HttpServletRequest
    ): String {
        checkAdminRole()
        return this.traceUserAction(request) {
            if (newUserName.isEmpty() || newPassword.isEmpty())
                throw Res.getRuntimeException(Res.accountServiceException_2)
            // Validates the account name before any decoding or Ini work.
            OlapSecurityManager.checkAccount(newUserName)
            //decode
            val (realPassword, randomStr) = OlapAuthSecurityManager.decodeBase64(newPassword)
            //check
            OlapAuthSecurityManager.check(newUserName + newPassword + roles, randomStr, sign)
            //防止多线程影响
            synchronized(securityManager) {
                //收集shiro.ini数据
                val ini = this.securityManager.buildIni()
                //处理user栏
                val usersSection = ini.getSection("users")
                // Duplicates are detected case-insensitively: adding "Bob" fails when "bob"
                // already exists.
                val valueStr = usersSection.keys.firstOrNull {
                    it.equals(newUserName, true)
                }
                //生成salt和encry password
                val encryptedPassword = this.generateSaltAndEncryptedPwd(ini, newUserName, realPassword)
                if (valueStr == null) {
                    if (roles.isEmpty()) {
                        usersSection.put(newUserName, encryptedPassword)
                    } else {
                        //校验权限
                        this.checkRoles(ini, roles)
                        usersSection.put(newUserName, "$encryptedPassword,$roles")
                    }
                } else {
                    throw Res.getRuntimeException(Res.accountServiceException_4, newUserName)
                }
                // Saves the updated Ini while the monitor is still held.
                this.securityManager.updateAndSaveIni(ini)
            }
            return@traceUserAction "true"
        }
    }

    /**
     * 获取普通账户列表
     * */
    @POST
    @Path("/getNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    fun getNormalAccount(): Map<String, String> {
        checkAdminRole()
        // Reads the security manager's current Ini directly, without buildIni or the lock, and
        // without traceUserAction logging.
        val usersSection = this.securityManager.ini.getSection("users")
        val map = HashMap<String, String>()
        usersSection.entries.forEach {
            // Special users are left out of the list.
            if (it.key !in OlapSecurityManager.specialUsers) {
                val values = it.value.split(",", limit = 2)
                if (values.size >= 2)
                    // Maps each user to their roles text: "hash,r1,r2" yields "r1,r2", and a bare
                    // "hash" yields "".
                    map[it.key] = values[1]
                else
                    map[it.key] = ""
            }
        }
        return map
    }

    /**
     * 删除普通账户
     * */
    @POST
    @Path("/admin/deleteNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun deleteNormalAccount(@HeaderParam("deleteUserName") deleteUserName: String, @Context request: HttpServletRequest): String {
        checkAdminRole()
        return this.traceUserAction(request) {
            if (deleteUserName.isEmpty()) {
                throw Res.getRuntimeException(Res.accountServiceException_2)
            }
            // Special users are rejected before the lock is taken. The check is an exact,
            // case-sensitive match.
            if (deleteUserName in OlapSecurityManager.specialUsers) {
                throw Res.getRuntimeException(Res.accountServiceException_5, deleteUserName)
            }
            synchronized(this.securityManager) {
                val ini = this.securityManager.buildIni()
                val usersSection = ini.getSection("users")
                // Only an exact key match counts as existing; otherwise an exception is raised and
                // nothing is saved.
                usersSection.get(deleteUserName) ?: throw Res.getRuntimeException(Res.accountServiceException_6, deleteUserName)
                usersSection.remove(deleteUserName)
                this.securityManager.updateAndSaveIni(ini)
            }
            "true"
        }
    }

    /**
     * 修改普通用户密码
     * */
    @POST
    @Path("/admin/modifyNormalAccountPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifyNormalAccountPassword(@HeaderParam("normalUserName") normalUserName: String, @HeaderParam("newPassword") newPassword: String, @HeaderParam("sign") sign: String, @Context request: HttpServletRequest): String {
        checkAdminRole()
        return this.traceUserAction(request) {
            if (normalUserName.isEmpty() || newPassword.isEmpty()) {
                throw Res.getRuntimeException(Res.accountServiceException_2)
            }
            if (normalUserName in OlapSecurityManager.specialUsers) {
                throw Res.getRuntimeException(Res.accountServiceException_5, normalUserName)
            }
            //decode
            val (realPassword, randomStr) = OlapAuthSecurityManager.decodeBase64(newPassword)
            //check sign
            OlapAuthSecurityManager.check(normalUserName + newPassword, randomStr, sign)
            //更新密码
            modifyPassword(normalUserName, realPassword)
            return@traceUserAction "true"
        }
    }

    /**
     * 修改普通用户权限
     * */
    @POST
    @Path("/admin/modifyNormalAccountRoles")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifyNormalAccountRoles(@HeaderParam("normalUserName") normalUserName: String,
                                 @HeaderParam("newRoles") newRoles: String, @Context request: HttpServletRequest): String {
        checkAdminRole()
        return this.traceUserAction(request) {
            if (normalUserName.isEmpty()) {
                throw Res.getRuntimeException(Res.accountServiceException_2)
            }
            if (normalUserName in OlapSecurityManager.specialUsers) {
                throw Res.getRuntimeException(Res.accountServiceException_5, normalUserName)
            }
            synchronized(this.securityManager) {
                val ini = this.securityManager.buildIni()
                //如果用户不存在则抛出异常
                val usersSection = ini.getSection("users")
                val valueStr = usersSection.get(normalUserName) ?: throw Res.getRuntimeException(Res.accountServiceException_6, normalUserName)
                //判断权限是否存在
                this.checkRoles(ini, newRoles)
                val values = valueStr.split(",", limit = 2)
                // Keeps the stored hash and replaces the roles: "hash,r1" with newRoles "r2,r3"
                // becomes "hash,r2,r3".
                usersSection.put(normalUserName, "${values[0]},${newRoles}")
                this.securityManager.updateAndSaveIni(ini)
            }
            "true"
        }
    }

    private fun checkRoles(ini: Ini, newRoles: String) {
        val realRoles = ini.getSection("roles").keys
        // Names are split on commas without trimming, so "r1, r2" checks " r2" with a leading
        // space. The admin role can never be granted through this check.
        newRoles.split(",").forEach {
            if (it == "admin") {
                throw Res.getRuntimeException(Res.accountServiceException_8)
            }
            if (!realRoles.contains(it)) {
                throw Res.getRuntimeException(Res.accountServiceException_7, it)
            }
        }
    }

    /**
     * Shared by admin setup, self-service and admin password changes; it nests safely inside
     * callers' locks because the monitor is re-entrant.
     */
    private fun modifyPassword(userName: String, password: String) {
        synchronized(this.securityManager) {
            val ini = this.securityManager.buildIni()
            val usersSection = ini.getSection("users")
            // The user must already exist; this method changes only the password part of the row,
            // never the username key.
            val valueStr = usersSection.get(userName) ?: throw Res.getRuntimeException(Res.accountServiceException_6)
            val encryptedPassword = this.generateSaltAndEncryptedPwd(ini, userName, password)
            // Preserves any roles after the first comma, so "oldHash,r1" becomes "newHash,r1".
            val values = valueStr.split(",", limit = 2)
            if (values.size >= 2) {
                usersSection.put(userName, "${encryptedPassword},${values[1]}")
            } else {
                usersSection.put(userName, encryptedPassword)
            }
            // The new salt and the new hash are saved together in one Ini, keeping them
            // consistent.
            this.securityManager.updateAndSaveIni(ini)
        }
    }

    /**
     * 生成salt和加密后的密码，salt写入ini的salts栏
     * */
    private fun generateSaltAndEncryptedPwd(ini: Ini, userName: String, password: String): String {
        //生成salt和encry password
        if (!ini.containsKey("salts")) {
            // Creates the salts section the first time it is needed.
            val section = Ini.Section("salts")
            ini.put("salts", section)
        }
        val salts = ini.getSection("salts")
        // A new salt is generated on every call, so each password set produces a different hash
        // even for the same password.
        val salt = OlapSecurityManager.generateUUIDString()
        val encryptedPassword = OlapSecurityManager.getEncryptedPassword(userName, password, salt)
        // Overwrites the user's previous salt in this Ini; the caller must save the returned hash
        // with this same Ini, or the stored hash and salt will no longer match.
        salts.put(userName, salt)
        return encryptedPassword
    }
}
