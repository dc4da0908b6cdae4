/*
 * Authenticates users against a user store read from an INI file, with "users" rows of the form
 * password,roles plus "salts" and "roles" sections. Construction reads the file, builds the
 * security manager and checks the admin row. Basic Authorization headers are decoded into a name
 * and password, the user's salt is looked up, the password is turned into its stored form, and the
 * security manager checks it. A process-wide cache keeps derived passwords so repeated logins
 * avoid the hashing cost. updateAndSaveIni swaps both the INI and the realm, so later lookups and
 * logins see the new users.
 */
package kd.bos.olap.tools

import java.io.File
import java.io.UnsupportedEncodingException
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kd.bos.olap.server.OlapPaths
import kd.bos.olap.server.security.auth.RetryLimitCache
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.replication.ReplicationConf
import kd.bos.olapServer2.tools.HttpTools
import kd.bos.security.authc.UsernamePasswordToken
import kd.bos.security.config.Ini
import kd.bos.security.exceptions.IncorrectCredentialsException
import kd.bos.security.exceptions.UnauthorizedException
import kd.bos.security.exceptions.UnknownAccountException
import kd.bos.security.mgt.DefaultSecurityManager
import kd.bos.security.realm.IniRealm
import kd.bos.security.subject.ISubject
import kd.bos.security.utils.SecurityUtils
import kd.bos.security.utils.ThreadContext
import org.slf4j.LoggerFactory

class OlapSecurityManager(private val iniPath: String) {
    /**
     * Volatile so that a replacement made by updateAndSaveIni becomes visible to threads that read
     * ini without taking a lock.
     */
    @Volatile
    private var _ini: Ini
    val ini: Ini
        get() = _ini

    private val defaultSecurityManager: DefaultSecurityManager
    /**
     * Starts true; init sets it false when the admin row has an empty password, and while it is
     * false login(userName, password) rejects every user.
     */
    var adminHasSetPassword: Boolean = true
    val retryLimitCache = RetryLimitCache()
    fun buildIni(): Ini {
        return Ini.read(iniPath)
    }

    /**
     * The file is written first, so if saving throws, the in-memory INI and the realm both stay on
     * the old content.
     */
    fun updateAndSaveIni(newIni: Ini) {
        IniWriter.save(newIni, iniPath)
        _ini = newIni
        defaultSecurityManager.realm = IniRealm(_ini)
    }

    /**
     * With onlyAdmin set, a valid user without the admin role is still rejected after logging in.
     */
    fun loginByAuthorization(authorization: String, onlyAdmin: Boolean = false): ISubject {
        val user = login(authorization)
        if (onlyAdmin && !user.hasRole(ADMIN_ROLE)) {
            throw Res.getRuntimeException(Res.shiroHelperException_1)
        }
        return user
    }

    /**
     * Admin passes any role check. A header that is not Basic, including an empty one, skips
     * authentication and returns whatever subject is bound to the current thread.
     */
    fun loginByRole(authorization: String, role: String): ISubject {
        if (isBasicProtocol(authorization)) {
            val user = login(authorization)
            if (!user.hasRole(ADMIN_ROLE) && !user.hasRole(role)) {
                throw Res.getRuntimeException(Res.shiroHelperException_5, role)
            }
            return user
        }
        // 非 basic 认证时使用当前线程的主体
        return SecurityUtils.getSubject()
    }

    private fun login(authorization: String): ISubject {
        // Order matters: a Basic header is refused when a security manager is already bound to the
        // thread, before any emptiness or prefix check.
        if (isBasicProtocol(authorization) && ThreadContext.getSecurityManager() != null) {
            throw Res.getRuntimeException(Res.olapSecurityManagerException_2)
        }
        if(authorization.isEmpty()) {
            throw UnauthorizedException(Res.httpCommandExecutorException_4)
        }
        if(!authorization.startsWith(BASIC_PROTOCOL)) {
            throw UnauthorizedException(Res.httpCommandExecutorException_5)
        }
        val (userName, password) = getUserNameAndPassWord(authorization)
        return login(userName, password).first
    }


    /**
     * Returns the subject together with the derived password that was actually checked.
     */
    fun login(userName: String, password: String): Pair<ISubject, String> {
        if (adminHasSetPassword == false) {
            throw Res.getRuntimeException(Res.shiroHelperException_2)
        }
        return try {
            val salt = getSaltByUserName(userName)
            // The key joins name, raw password and salt, so a changed password or salt never hits
            // an old entry.
            val cacheKey = userName + ":" + password + ":" + salt
            val pwd = _encryptedPwdCache[cacheKey] ?: deriveEncryptedPassword(
                userName,
                password,
                salt
            )
            val token = UsernamePasswordToken(userName, pwd)
            val currentUser = defaultSecurityManager.login(null, token)
            // The cache is written only after a successful login, so wrong credentials never enter
            // it. A 256-character input is passed through as is and is not cached here.
            if (password.length != 256) {
                _encryptedPwdCache[cacheKey] = pwd
            }
            currentUser to pwd
        } catch (ex: Exception) {
            // Every failure, including the UnknownAccountException from a missing salt, is logged
            // and rethrown as a plain RuntimeException carrying only the message.
            val errorMsg = if (ex is UnknownAccountException) {
                Res.httpCommandExecutorException_2 + ex.message
            } else if (ex is IncorrectCredentialsException) {
                Res.httpCommandExecutorException_2 + ex.message
            } else {
                ex.message
            }
            logger.error("mdd client login error, userName: $userName , errorMessage: $errorMsg")
            throw RuntimeException(errorMsg)
        }
    }

    fun getPasswordByUserName(userName: String): String? {
        val userRow = this.getUserRowByUserName(userName)
        userRow?.let {
            // A row "pw,admin,reader" splits into "pw" and "admin,reader". An empty first field
            // gives null, the same as a missing user.
            val (password, _) = it.split(",", limit = 2)
            if (password.isNotEmpty()) {
                return password
            }
        }
        return null
    }

    fun getRolesByUserName(userName: String): String? {
        val userRow = this.getUserRowByUserName(userName)
        userRow?.let {
            // For "pw,admin,reader" this gives "admin,reader". A row without a comma gives "".
            return it.split(",", limit = 2).getOrElse(1) { "" }
        }
        return null
    }

    fun getUserRowByUserName(userName: String): String? {
        val users = ini.getSection("users")
        return users[userName]
    }

    fun getSaltByUserName(userName: String): String {
        val salts = ini.getSection("salts")
        val salt = salts[userName]
        // A missing salt is raised as an unknown account, so login reports it the same way as a
        // wrong user name.
        return salt ?: throw UnknownAccountException("salt not found")
    }

    fun getPermissionsByRoles(roles: Array<String>): ArrayList<String> {
        val permissionList = ArrayList<String>()
        val currentRoles = ini.getSection("roles")
        for (role in roles) {
            // Unknown roles are skipped. A value of "read,write" adds two entries, and duplicates
            // across roles are kept.
            val permission = currentRoles[role] ?: continue
            if (permission.isNotEmpty()) {
                permissionList.addAll(permission.split(","))
            }
        }
        return permissionList
    }

    //返回管理员账号的token，如果没有密码，返回""
    fun getProxyToken(): String {
        val userRow = ini.getSection("users")[ADMIN_ACCOUNT]
        if (userRow != null) {
            // Only the password field is taken, and a blank one means no proxy authentication.
            val (pwd) = userRow.split(",", limit = 2)
            if (pwd.isBlank()) {
                //无密码，不作认证
                return ""
            }
            // The header carries the derived admin password, not the stored field.
            return getBasicAuthorizationHeaderValue(
                ADMIN_ACCOUNT,
                getEncryptedPassword(ADMIN_ACCOUNT, pwd, getSaltByUserName(ADMIN_ACCOUNT))
            )
        }
        throw RuntimeException("error,not found admin user.")
    }

    companion object {
        const val ADMIN_ACCOUNT = "admin"
        const val ADMIN_ROLE = "admin"


        private const val BASIC_PROTOCOL = "Basic "
        private val logger = LoggerFactory.getLogger("userLog")

        fun isBasicProtocol(protocol: String?): Boolean {
            return protocol != null && protocol.startsWith(BASIC_PROTOCOL)
        }

        /*
         * 生成完整的带协议的 Authorization head 值。
         */
        @Throws(UnsupportedEncodingException::class)
        fun getBasicAuthorizationHeaderValue(username: String, password: String): String {
            val authorizationHeader = "$username:$password"
            return BASIC_PROTOCOL + getBase64String(authorizationHeader)
        }

        private fun getBase64String(str: String): String {
            val bytes = str.toByteArray()
            val bs = Base64.getEncoder().encode(bytes)
            return String(bs)
        }

        @Throws(UnsupportedEncodingException::class)
        fun getUserNameAndPassWord(authorization: String): Pair<String, String> {
            // Callers must have checked the "Basic " prefix first. Invalid Base64 makes the
            // decoder throw IllegalArgumentException.
            val baseCode = authorization.substring(BASIC_PROTOCOL.length)
            if (baseCode.isEmpty()) {
                throw UnauthorizedException(Res.httpCommandExecutorException_1)
            }
            val valueBytes = baseCode.toByteArray()
            val bs = Base64.getDecoder().decode(valueBytes)
            val sequence = String(bs)
            // 解码后又是 username:password 格式，再使用 UsernamePasswordToken 从而获取身份
            // The password may itself hold colons, so only the first one separates the user name.
            val values = sequence.split(":", limit = 2)
            // A decoded value without any colon fails here with IllegalArgumentException.
            require(values.size == 2)
            return Pair(values[0], values[1])
        }

        //该缓存是为了加速登陆速度。因为登陆时每次都需要调用sha512Hash，而这一步比较耗时。
        private val _encryptedPwdCache = ConcurrentHashMap<String, String>()


        /*
         * 对 pwd 字段的注意说明
         * 1. 字段长度为 128，对 pwd 加盐做 pbkdf2
         * 2. 字段长度为 256，pwd 已是加密后的结果，直接使用
         * 3. 其他长度，pwd 为原始密码，先 sha512 再加盐做 pbkdf2
         */
        fun getEncryptedPassword(userName: String, oldPassword: String, salt: String): String {
            // Unlike login, this caches unconditionally, including 256-character inputs and
            // results that were never checked against the realm.
            _encryptedPwdCache[userName + ":" + oldPassword + ":" + salt]?.let {
                return it
            }
            val encryptedPwd = deriveEncryptedPassword(userName, oldPassword, salt)
            _encryptedPwdCache[userName + ":" + oldPassword + ":" + salt] = encryptedPwd
            return encryptedPwd
        }

        private fun deriveEncryptedPassword(userName: String, oldPassword: String, salt: String): String {
            // Length alone picks the branch: a 128-character value is salted through pbkdf2, a
            // 256-character value is returned unchanged, and "secret1!" (8 characters) goes
            // through sha512 and then pbkdf2.
            return when (oldPassword.length) {
                128 -> SecurityUtils.pbkdf2Hash(oldPassword, salt)
                256 -> oldPassword
                else -> getEncryptionKey(userName, oldPassword, salt)
            }
        }

        private fun getEncryptionKey(username: String, password: String, salt: String): String {
            // The sha512 input is "user:password" with the user name as its salt. The result then
            // goes through pbkdf2 with the stored salt.
            return SecurityUtils.pbkdf2Hash(SecurityUtils.sha512Hash("$username:$password", username), salt)
        }

        fun checkAccount(name: String) {
            val regex = Regex("^[a-zA-Z0-9][a-zA-Z0-9_-]{2,15}\$") // 只能包含数字、字母、下划线和-，首位为数字或字母，长度为3~16位
            // "ab" fails because it has only two characters, "_abc" fails because of its first
            // character, and "a_b-c" matches.
            if (!regex.matches(name)) {
                throw Res.getRuntimeException(Res.shiroHelperException_3)
            }
        }

        fun checkPassword(password: String?) {
            val regex =
                Regex("""^(?=.*[a-zA-Z])(?=.*\d)(?=.*[`~!@#${'$'}%^&*()+=\-{}\[\]|\\:;"'<>,.?/])[\da-zA-Z`~!@#${'$'}%^&*()+=\-{}\[\]|\\:;"'<>,.?/]{8,256}${'$'}""") // 必须同时包含字母、数字和英文符号，长度为8~256位
            // Null or blank input is rejected before the regex runs. Any character outside the
            // listed set, such as a space, also fails the match.
            if (password.isNullOrBlank() || !regex.matches(password)) {
                throw Res.getRuntimeException(Res.shiroHelperException_4)
            }
        }

        fun generateUUIDString(): String {
            val randomBytes: ByteArray
            // When a replication config exists, the bytes come from the node's virtual IP text.
            // Nodes sharing that VIP therefore produce the same string, and any failure resolving
            // it falls back to random bytes.
            val replicationFile: File = Paths.toFile(OlapPaths.current.conf, "replication.xml")
            if (replicationFile.exists()) {
                val conf: ReplicationConf = ReplicationConf.read(replicationFile, false, OlapPaths.current.root)
                // 有复制配置时使用服务的虚 IP 来产生类 uuid 的字符串
                val vip = conf._node.vip
                randomBytes = try {
                    HttpTools.getStandardIpAddress(vip).toByteArray()
                } catch (e: Throwable) {
                    getRandomBytes()
                }
            } else {
                // Sixteen random bytes become a 32-character hex string.
                randomBytes = getRandomBytes()
            }
            return getSaltString(randomBytes)
        }

        private fun getSaltString(bytes: ByteArray): String {
            val sb = StringBuilder()
            for (b in bytes) {
                // Masking with 0xff keeps negative bytes from sign-extending, so byte -1 becomes
                // "ff" rather than a longer value.
                sb.append(String.format("%02x", b.toInt() and 0xff))
            }
            return sb.toString()
        }

        private fun getRandomBytes(): ByteArray {
            val secureRandom = SecureRandom()
            val randomBytes = ByteArray(16)
            secureRandom.nextBytes(randomBytes)
            return randomBytes
        }

        /**
         * Built with mutableSetOf but exposed only as the read-only Set type.
         */
        val specialUsers: Set<String> = mutableSetOf(ADMIN_ACCOUNT)
    }

    /**
     * Runs after the property initializers above, so adminHasSetPassword already holds true and
     * retryLimitCache already exists.
     */
    init {
        _ini = buildIni()
        defaultSecurityManager = Ini.createSecurityManager(_ini)
        val usersSection = this.ini.getSection("users")
        val adminString = usersSection[ADMIN_ACCOUNT]
        val adminValues = adminString?.split(",", limit = 2)
        // The admin row must contain a comma: "pw" alone or a missing admin entry stops
        // construction, while ",admin" passes and marks the password as unset.
        if (adminValues == null || adminValues.size != 2) {
            throw Res.getRuntimeException(Res.olapSecurityManagerException_1)
        }
        if (adminValues[0].isEmpty()) {
            adminHasSetPassword = false
        }
    }
}
