/*
 * Exercises the account endpoints on the shared server. Each call is a POST under /account/ that
 * carries its arguments in headers and uses the admin's Basic authorization unless told otherwise.
 * The first test follows one user through being added, listed, given a role, given new passwords
 * and deleted, and checks after each step what a query by that user now gets. The second test
 * walks through the refusals. The third copies the shared server's shiro.ini into a new process to
 * show that a password set again still verifies after a restart.
 */
package kd.bos.olap.server.accounts

import java.io.File
import java.util.Base64
import kd.bos.olap.OlapProcess
import kd.bos.olap.OlapProcess.Companion.ADMIN_PASSWORD
import kd.bos.olap.OlapProcess.Companion.basic
import kd.bos.olap.Shared
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class BasicAccountIT {
    private val s = Shared.server

    /**
     * Defaults to the shared admin's authorization and a plain text body; login switches the type
     * to JSON.
     */
    private fun account(path: String, vararg headers: Pair<String, String>, auth: String = Shared.admin, type: String = "text/plain") =
        s.post("/account/$path", headers = mapOf("Authorization" to auth, *headers), type = type)

    private fun login(user: String, password: String) = account("login", "userName" to user, "password" to password, type = "application/json")

    /**
     * getNormalAccount answers a JSON object from user name to roles text, which is turned into a
     * map so a test can read one user's roles, e.g. acc_bob to reader.
     */
    private fun accounts() = json(account("getNormalAccount")).fields().asSequence().associate { it.key to it.value.asText() }

    private fun add(name: String, roles: String, auth: String = Shared.admin) =
        account("addNormalAccount", "newUserName" to name, "newPassword" to "Acc#pass1", "roles" to roles, auth = auth)

    /** A call that needs cube:query. */
    private fun query(auth: String) = s.post("/httpolap/function", """{"name":"getConfigItems"}""", mapOf("Authorization" to auth, "ClientVersion" to "2.1"))

    @Test
    fun `the admin logs in and adds, lists, re-roles, re-passwords and deletes a user`() {
        // Reading Shared.admin sets the admin password once for the shared server, whichever test
        // runs first, since the value is lazy.
        Shared.admin
        val login = login("admin", ADMIN_PASSWORD).text
        // The login reply is a Basic token whose password part is the stored hash, not the typed
        // password, so it must equal the admin line of shiro.ini.
        val (name, hash) = String(Base64.getDecoder().decode(login.removePrefix("Basic "))).split(":")
        assertEquals("admin", name)
        val stored = File(s.root, "conf/shiro.ini").readLines().first { it.startsWith("admin = ") }
        assertEquals("admin = $hash,admin", stored)
        // The token built from the hash authorizes later calls by itself.
        assertEquals("true", s.post("/dbmanage/isReady", headers = mapOf("Authorization" to login), type = "text/plain").text)

        assertEquals("true", account("addNormalAccount", "newUserName" to "acc_bob", "newPassword" to "Bob#pass1", "roles" to "").text)
        // An empty roles header gives a user with no roles, so the query below is denied.
        assertEquals("", accounts()["acc_bob"])
        assertFalse("admin" in accounts())
        fails(query(basic("acc_bob", "Bob#pass1")), "Permission denied.")
        assertEquals("true", account("modifyNormalAccountRoles", "normalUserName" to "acc_bob", "newRoles" to "reader").text)
        assertEquals("reader", accounts()["acc_bob"])
        // The same credentials pass once the user has reader, so the denial came from roles and
        // not from the password.
        assertEquals(200, query(basic("acc_bob", "Bob#pass1")).status)

        assertEquals("true", account("modifyNormalAccountPassword", "normalUserName" to "acc_bob", "newPassword" to "Bob#pass2").text)
        fails(query(basic("acc_bob", "Bob#pass1")), "Login failed")
        // A user changes their own password by giving the old one, and the reply is the new Basic
        // authorization, which works at once.
        val own = account("modifyPassword", "oldPassword" to "Bob#pass2", "newPassword" to "Bob#pass3", auth = basic("acc_bob", "Bob#pass2"))
        assertEquals(basic("acc_bob", "Bob#pass3"), own.text)
        fails(query(basic("acc_bob", "Bob#pass2")), "Login failed")
        assertEquals(200, query(own.text).status)

        assertEquals("true", account("deleteNormalAccount", "deleteUserName" to "acc_bob").text)
        assertFalse("acc_bob" in accounts())
        fails(login("acc_bob", "Bob#pass3"), "Login failed")
    }

    @Test
    fun `account calls refuse empty fields, bad names and roles, the reserved admin and callers without the admin role`() {
        Shared.admin
        fails(account("setAdminPassword", "password" to "Other#pw1"), "The admin password has already been set.")
        fails(login("admin", ""), "The user name or password is empty.")
        fails(login("admin", "Wrong#pw1"), "Login failed")
        fails(account("modifyPassword", "oldPassword" to "Other#pw1", "newPassword" to "New#pass1"), "The old password is wrong.")
        fails(account("modifyPassword", "oldPassword" to ADMIN_PASSWORD, "newPassword" to ""), "The user name or password is empty.")

        fails(add("a!", "reader"), "A user name has 3 to 16")
        fails(add("acc_r1", "nosuch"), "The role nosuch does not exist.")
        // The admin role is refused even when listed next to a valid role.
        fails(add("acc_r1", "reader,admin"), "The admin role cannot be given to a user.")
        assertEquals("true", add("acc_r1", "reader").text)
        fails(add("acc_r1", "writer"), "The user acc_r1 already exists.")
        val reader = basic("acc_r1", "Acc#pass1")
        // acc_r1 holds only reader, so admin-only calls made with its credentials are refused.
        fails(add("acc_r2", "reader", reader), "Only the admin may do this.")
        fails(account("getNormalAccount", auth = reader), "Only the admin may do this.")

        fails(account("deleteNormalAccount", "deleteUserName" to "admin"), "The user admin is reserved")
        fails(account("deleteNormalAccount", "deleteUserName" to "acc_none"), "The user does not exist.")
        fails(account("modifyNormalAccountPassword", "normalUserName" to "admin", "newPassword" to "x"), "The user admin is reserved")
        // An empty role list is refused here, with an empty name in the message, though
        // addNormalAccount took empty roles in the first test.
        fails(account("modifyNormalAccountRoles", "normalUserName" to "acc_r1", "newRoles" to ""), "The role  does not exist.")
        fails(account("modifyNormalAccountRoles", "normalUserName" to "acc_none", "newRoles" to "reader"), "The user does not exist.")
        // Only names starting with acc_r are compared, because the shared server also holds the
        // users of other tests.
        assertEquals(mapOf("acc_r1" to "reader"), accounts().filterKeys { it.startsWith("acc_r") })
        assertEquals(200, query(Shared.admin).status)
    }

    @Test
    fun `a password set again under a new salt still logs in after a restart`() {
        Shared.admin
        assertEquals("true", add("acc_same", "reader").text)
        // The password is set again to the same text, which stores it under a new salt.
        assertEquals("true", account("modifyNormalAccountPassword", "normalUserName" to "acc_same", "newPassword" to "Acc#pass1").text)
        // A second server that gets only the copied shiro.ini must still log the user in, so
        // everything needed to verify the password lives in that file.
        OlapProcess().use { p ->
            File(s.root, "conf/shiro.ini").copyTo(File(p.root, "conf/shiro.ini"), true)
            p.start()
            assertEquals(200, p.post("/account/login", headers = mapOf("userName" to "acc_same", "password" to "Acc#pass1")).status)
        }
    }
}
