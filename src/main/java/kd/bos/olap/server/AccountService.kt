/*
 * Exposes REST endpoints under /account for setting the admin password, logging in, and managing
 * normal accounts and their roles. Accounts live in an Ini whose users section maps each name to
 * "encryptedPassword" or "encryptedPassword,roles", and whose salts section holds one salt per
 * user. Every edit locks the security manager, builds an Ini, changes it and saves it with
 * updateAndSaveIni. Endpoints that take an Authorization header first log a subject in with it and
 * log that subject out in a finally block.
 */
package kd.bos.olap.server

import java.util.HashMap
import javax.ws.rs.Consumes
import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.security.config.Ini
import kd.bos.security.subject.ISubject

/**
 * Reads the security manager from the server once, at construction; all endpoints share that
 * instance.
 */
@Path("/account")
class AccountService(olapServer: HttpOlapServer) {
    /**
     * Besides doing logins, this object is the monitor that every Ini read-modify-write in this
     * class synchronizes on.
     */
    private val securityManager: OlapSecurityManager = olapServer.securityManager

    /**
     * 是否设定过admin用户的密码
     *
     * @return true or false
     */
    @POST
    @Path("/adminHasSetPassword")
    @Consumes("text/plain")
    @Produces("text/plain")
    fun adminHasSetPassword(): Boolean {
        // Returns the flag held by the security manager, unchanged.
        return securityManager.adminHasSetPassword
    }

    /**
     * 设置admin用户密码
     *
     * @param password 密码
     * @return Authorization: Basic Header
     */
    @POST
    @Path("/setAdminPassword")
    @Consumes("text/plain")
    @Produces("text/plain")
    fun setAdminPassword(@HeaderParam("password") password: String): String {
        // Empty input is rejected before the one-shot state is checked.
        if (password.isEmpty()) {
            throw Res.getRuntimeException(Res.accountServiceException_2)
        }
        // Once the flag is true, this endpoint refuses every later call, so the admin password can
        // be set here only once.
        if (securityManager.adminHasSetPassword) {
            throw Res.getRuntimeException(Res.accountServiceException_1)
        }
        // Uses the private overload, so an "admin" entry must already exist in the users section;
        // any existing roles suffix is kept.
        modifyPassword("admin", password)
        // The flag is set only after the save succeeded; if modifyPassword throws, the flag stays
        // false and the call can be retried.
        securityManager.adminHasSetPassword = true
        return OlapSecurityManager.getBasicAuthorizationHeaderValue("admin", password)
    }

    /**
     * 登录
     *
     * @param userName 用户名
     * @param password 密码
     * @return Authorization: Basic Header
     */
    @POST
    @Path("/login")
    @Consumes("application/json")
    @Produces("text/plain")
    fun accountLogin(
        @HeaderParam("userName") userName: String,
        @HeaderParam("password") password: String
    ): String {
        // Both headers must be non-empty before any login is attempted.
        if (userName.isEmpty() || password.isEmpty()) {
            throw Res.getRuntimeException(Res.accountServiceException_2)
        }
        // The header below is built from the second element of the login result, not from the
        // plain password the caller sent.
        val (currentUser, encryptedPassword) = securityManager.login(userName, password)
        try {
            return OlapSecurityManager.getBasicAuthorizationHeaderValue(userName, encryptedPassword)
        } finally {
            // The subject is logged out whether or not building the header throws.
            currentUser.logout()
        }
    }

    /**
     * 修改密码
     *
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     * @return Authorization: Basic Header
     */
    @POST
    @Path("/modifyPassword")
    @Consumes("text/plain")
    @Produces("text/plain")
    fun modifyPassword(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("oldPassword") oldPassword: String,
        @HeaderParam("newPassword") newPassword: String
    ): String {
        // Decodes the Basic header into a (userName, password) pair.
        val userNameAndPassWord =
            OlapSecurityManager.getUserNameAndPassWord(authorization)
        val userName = userNameAndPassWord.first
        val password = userNameAndPassWord.second
        // The caller must send the current password twice, once inside Authorization and once as
        // oldPassword, and the two must match exactly.
        if (password != oldPassword) {
            throw Res.getRuntimeException(Res.accountServiceException_3)
        }
        if (newPassword.isEmpty()) {
            throw Res.getRuntimeException(Res.accountServiceException_2)
        }
        // The login checks the decoded credentials against the store; only the subject is kept.
        val currentUser: ISubject = securityManager.login(userName, password).first
        try {
            // The private overload replaces only the password part, so the user's roles survive.
            modifyPassword(userName, newPassword)
            return OlapSecurityManager.getBasicAuthorizationHeaderValue(userName, newPassword)
        } finally {
            currentUser.logout()
        }
    }

    /**
     * 添加普通用户
     *
     * @param newUserName 新的用户名
     * @param newPassword 新的密码
     * @return true or throw ex
     */
    @POST
    @Path("/addNormalAccount")
    @Consumes("text/plain")
    @Produces("text/plain")
    fun addNormalAccount(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("newUserName") newUserName: String,
        @HeaderParam("newPassword") newPassword: String,
        @HeaderParam("roles") roles: String
    ): Boolean {
        if (newUserName.isEmpty() || newPassword.isEmpty()) {
            throw Res.getRuntimeException(Res.accountServiceException_2)
        }
        // The name is checked before any login or Ini work.
        OlapSecurityManager.checkAccount(newUserName)
        // The same true flag is passed by every account-management endpoint here.
        val currentUser: ISubject = securityManager.loginByAuthorization(authorization, true)
        try {
            // Holding the lock from build to save keeps edits made by other methods of this class
            // from interleaving with this one.
            synchronized(securityManager) {
                val ini: Ini = securityManager.buildIni()
                val usersSection: Ini.Section = ini.getSection("users")
                val valueStr: String? = usersSection.get(newUserName)
                // A fresh salt is put into this Ini before the duplicate check; if the check
                // throws, this Ini is never passed to updateAndSaveIni.
                val encryptedPassword: String =
                    generateSaltAndEncryptedPwd(ini, newUserName, newPassword)
                if (valueStr != null) {
                    throw Res.getRuntimeException(Res.accountServiceException_4, newUserName)
                }
                // Without roles the stored value is the bare encrypted password; with roles
                // "r1,r2" it becomes "enc,r1,r2".
                if (roles.isEmpty()) {
                    usersSection.put(newUserName, encryptedPassword)
                } else {
                    checkRoles(ini, roles)
                    usersSection.put(newUserName, "$encryptedPassword,$roles")
                }
                securityManager.updateAndSaveIni(ini)
                return true
            }
        } finally {
            currentUser.logout()
        }
    }

    /**
     * 获取所有普通用户及其角色
     *
     * @param authorization Authorization Header
     * @return Map 用户名 -> 角色
     */
    @POST
    @Path("/getNormalAccount")
    @Consumes("text/plain")
    @Produces("application/json")
    fun getNormalAccount(@HeaderParam("Authorization") authorization: String): Map<String, String> {
        val currentUser: ISubject = securityManager.loginByAuthorization(authorization, true)
        try {
            // Only reads, so it uses the manager's current Ini directly, without the lock or
            // buildIni.
            val ini: Ini = securityManager.ini
            val usersSection: Ini.Section = ini.getSection("users")
            val map: MutableMap<String, String> = HashMap()
            for (user in usersSection.entries) {

                // Special users are hidden from the result.
                if (OlapSecurityManager.specialUsers.contains(user.key)) {
                    continue
                }
                // 值的格式为 "加密密码,角色"
                val values: List<String> = user.value.split(",", limit = 2)
                // The split stops at the first comma: "enc,r1,r2" maps to "r1,r2", and "enc" alone
                // maps to "".
                if (values.size >= 2) {
                    map[user.key] = values[1]
                } else {
                    map[user.key] = ""
                }
            }
            return map
        } finally {
            currentUser.logout()
        }
    }

    /**
     * 删除普通用户
     *
     * @param deleteUserName 欲删除的普通用户名
     * @return true or throw ex
     */
    @POST
    @Path("/deleteNormalAccount")
    @Consumes("text/plain")
    @Produces("text/plain")
    fun deleteNormalAccount(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("deleteUserName") deleteUserName: String
    ): Boolean {
        if (deleteUserName.isEmpty()) {
            throw Res.getRuntimeException(Res.accountServiceException_2)
        }
        // Special users can't be deleted; this is checked before logging in.
        if (OlapSecurityManager.specialUsers.contains(deleteUserName)) {
            throw Res.getRuntimeException(Res.accountServiceException_5, deleteUserName)
        }
        val currentUser: ISubject = securityManager.loginByAuthorization(authorization, true)
        try {
            synchronized(securityManager) {
                val ini: Ini = securityManager.buildIni()
                val usersSection: Ini.Section = ini.getSection("users")
                val valueStr: String? = usersSection.get(deleteUserName)
                // Deleting a name that has no entry throws instead of succeeding silently.
                if (valueStr == null) {
                    throw Res.getRuntimeException(Res.accountServiceException_6, deleteUserName)
                }
                // Only the users entry is removed.
                usersSection.remove(deleteUserName)
                securityManager.updateAndSaveIni(ini)
                return true
            }
        } finally {
            currentUser.logout()
        }
    }

    /**
     * 修改普通用户密码
     *
     * @param normalUserName 用户名
     * @param newPassword    新密码
     * @return true or throw ex
     */
    @POST
    @Path("/modifyNormalAccountPassword")
    @Consumes("text/plain")
    @Produces("text/plain")
    fun modifyNormalAccountPassword(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("normalUserName") normalUserName: String,
        @HeaderParam("newPassword") newPassword: String
    ): Boolean {
        if (normalUserName.isEmpty() || newPassword.isEmpty()) {
            throw Res.getRuntimeException(Res.accountServiceException_2)
        }
        // Special users are refused here and must go through the self-service modifyPassword
        // endpoint.
        if (OlapSecurityManager.specialUsers.contains(normalUserName)) {
            throw Res.getRuntimeException(Res.accountServiceException_5, normalUserName)
        }
        val currentUser: ISubject = securityManager.loginByAuthorization(authorization, true)
        return try {
            modifyPassword(normalUserName, newPassword)
            true
        } finally {
            currentUser.logout()
        }
    }

    /**
     * 修改any普通用户的roles attr
     *
     * @param normalUserName 用户名
     * @param newRoles       新角色
     * @return true or throw ex
     */
    @POST
    @Path("/modifyNormalAccountRoles")
    @Consumes("text/plain")
    @Produces("text/plain")
    fun modifyNormalAccountRoles(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("normalUserName") normalUserName: String,
        @HeaderParam("newRoles") newRoles: String
    ): Boolean {
        if (normalUserName.isEmpty()) {
            throw Res.getRuntimeException(Res.accountServiceException_2)
        }
        if (OlapSecurityManager.specialUsers.contains(normalUserName)) {
            throw Res.getRuntimeException(Res.accountServiceException_5, normalUserName)
        }
        val currentUser: ISubject = securityManager.loginByAuthorization(authorization, true)

        try {
            synchronized(securityManager) {
                val ini: Ini = securityManager.buildIni()
                val usersSection: Ini.Section = ini.getSection("users")
                // A missing user throws with the name in the message.
                val valueStr: String = usersSection.get(normalUserName)
                    ?: throw Res.getRuntimeException(Res.accountServiceException_6, normalUserName)
                // An empty newRoles splits into [""], which passes only if the roles section has
                // an empty key.
                checkRoles(ini, newRoles)
                val values: List<String> = valueStr.split(",", limit = 2)
                // Keeps the stored encrypted password and replaces all roles: "enc,r1" with
                // newRoles "r2,r3" becomes "enc,r2,r3".
                usersSection.put(normalUserName, values[0] + "," + newRoles)
                securityManager.updateAndSaveIni(ini)
                return true
            }
        } finally {
            currentUser.logout()
        }
    }

    /**
     * Splits the list on commas and checks each name in order; the first bad name throws, so
     * "r1,admin" fails on "admin", and "r1,x" fails on "x" if "x" is not a key in the roles
     * section.
     */
    private fun checkRoles(ini: Ini, newRoles: String) {
        val realRoles: Set<String> = ini.getSection("roles").keys
        val roles: List<String> = newRoles.split(",")
        for (role in roles) {
            if (role == "admin") {
                throw Res.getRuntimeException(Res.accountServiceException_8)
            }
            if (!realRoles.contains(role)) {
                throw Res.getRuntimeException(Res.accountServiceException_7, role)
            }
        }
    }

    /**
     * Takes the lock itself, because setAdminPassword and the two password endpoints call it
     * without holding the lock.
     */
    private fun modifyPassword(userName: String, password: String) {
        synchronized(securityManager) {
            val ini: Ini = securityManager.buildIni()
            val usersSection: Ini.Section = ini.getSection("users")
            // Unlike the other missing-user checks, this exception is built without the user name.
            val valueStr: String = usersSection.get(userName)
                ?: throw Res.getRuntimeException(Res.accountServiceException_6)
            val encryptedPassword: String =
                generateSaltAndEncryptedPwd(ini, userName, password)
            // With limit 2, only the text before the first comma is replaced, so "old,r1,r2"
            // becomes "new,r1,r2".
            val values: List<String> = valueStr.split(",", limit = 2)
            if (values.size >= 2) {
                usersSection.put(userName, encryptedPassword + "," + values[1])
            } else {
                usersSection.put(userName, encryptedPassword)
            }
            securityManager.updateAndSaveIni(ini)
        }
    }

    /**
     * Each call creates a new UUID salt and stores it under the user name, so every password
     * change also replaces the salt. The caller must save the Ini, or the salt and the password
     * are lost together.
     */
    private fun generateSaltAndEncryptedPwd(
        ini: Ini,
        userName: String,
        password: String
    ): String {
        // Creates the salts section the first time it is needed, so an Ini that has none still
        // works.
        if (!ini.containsKey("salts")) {
            ini.put("salts", Ini.Section("salts"))
        }
        val salts: Ini.Section = ini.getSection("salts")
        val salt: String = OlapSecurityManager.generateUUIDString()
        val encryptedPassword: String =
            OlapSecurityManager.getEncryptedPassword(userName, password, salt)
        salts.put(userName, salt)
        return encryptedPassword
    }
}
