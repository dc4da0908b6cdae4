/*
 * Resets the admin password in the current shiro ini file. With exactly one non-blank argument,
 * that argument is checked and a generated salt is used. Otherwise the user must confirm, is
 * prompted until a password passes the check, and is asked for an optional salt.
 * resetAdminPassword hashes the password with the salt, records the salt under the salts section,
 * keeps the rest of the admin entry and saves the file.
 */
package kd.bos.olap.server

import kd.bos.olap.tools.IniWriter
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.security.config.Ini
import kotlin.io.readlnOrNull

object OlapResetAdminPasswordMain {
    @JvmStatic
    fun main(args: Array<String>) {
        if (1 != args.size || args[0].isBlank()) {
            println("""###########################################################
            |${Res.olapResetAdminPassword_1}
            |###########################################################""".trimMargin())
            print(Res.olapResetAdminPassword_2)
            // Any answer other than Y in any case, including end of input, reaches the return
            // below and leaves the file untouched.
            if (readlnOrNull().equals("Y", true)) {
                println(Res.olapResetAdminPassword_4)
                while (true) {
                    val newPlainTextPassword = readlnOrNull()
                    try {
                        OlapSecurityManager.checkPassword(newPlainTextPassword)
                    } catch (ex: Exception) {
                        println("${ex.message}${Res.olapResetAdminPassword_5}")
                        // A rejected password prompts again; the loop ends only through the return
                        // after a reset.
                        continue
                    }
                    // This also narrows the type to String for resetAdminPassword.
                    require(!newPlainTextPassword.isNullOrBlank())
                    println(Res.olapResetAdminPassword_8)
                    val newSalt = readlnOrNull()
                    resetAdminPassword(newPlainTextPassword, newSalt)
                    return
                }
            }

            return
        }

        val newPlainTextPassword = args[0]
        // In argument mode a rejected password throws out of main without prompting.
        OlapSecurityManager.checkPassword(newPlainTextPassword)
        resetAdminPassword(newPlainTextPassword, null)
    }

    private fun resetAdminPassword(newPlainTextPassword: String, newSalt: String?) {
        val ini = Ini.read(OlapPaths.current.shiroIni)
        val users = ini.getSection("users")
        val admin = users["admin"] ?: throw RuntimeException(Res.olapResetAdminPassword_6)
        // The entry is "<password>,<rest>"; everything after the first comma is kept as is
        val values = admin.split(",", limit = 2)
        // An admin entry with no comma fails here, before anything is written.
        require(values.size == 2)
        if(!ini.containsKey("salts")){
            ini["salts"] = Ini.Section("salts")
        }
        val salts = ini.getSection("salts")
        // A blank or missing salt reply, such as just pressing Enter, gets a fresh UUID salt.
        val salt = if (newSalt.isNullOrBlank()) OlapSecurityManager.generateUUIDString() else newSalt
        val encryptedPassword = OlapSecurityManager.getEncryptedPassword("admin", newPlainTextPassword, salt)
        salts["admin"] = salt
        users["admin"] = "${encryptedPassword},${values[1]}"
        // The new salt and hash reach disk together in this one save.
        IniWriter.save(ini, OlapPaths.current.shiroIni)
        println(Res.olapResetAdminPassword_7)
    }
}
