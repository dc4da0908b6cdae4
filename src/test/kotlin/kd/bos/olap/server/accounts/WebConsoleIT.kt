/*
 * Drives the web console's account flow against the shared server over HTTP, checking logins,
 * token use and account administration. webLogin and the other top-level helpers rebuild what the
 * page sends. The password goes as base64 of "<plain>:<random>" and is signed by hash with that
 * random part, and every later call carries a re-encoded token plus a Signature header. Each token
 * that token returns is passed to mdd, which adds those headers to a POST under /mdd. fails checks
 * error replies as status 500 with a message, while the filter refuses a token with 401.
 */
package kd.bos.olap.server.accounts

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.security.MessageDigest
import java.util.Base64
import kd.bos.olap.OlapProcess
import kd.bos.olap.OlapProcess.Companion.ADMIN_PASSWORD
import kd.bos.olap.OlapProcess.Companion.basic
import kd.bos.olap.Shared
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WebConsoleIT {
    private val s = Shared.server

    @Test
    fun `the web console logs in with a signed password, administers users and reaches dbmanage and httpolap with its token`() {
        // Evaluates Shared.admin and discards the value, so whatever its getter does happens
        // before the first login.
        Shared.admin
        val login = s.webLogin("admin", ADMIN_PASSWORD)
        // A login without rememberMe reports an expiry of 1800 and one with rememberMe reports
        // 86400; both come back as strings in the JSON.
        assertEquals("1800", json(login)["expiry"].asText())
        assertEquals("86400", json(s.webLogin("admin", ADMIN_PASSWORD, true))["expiry"].asText())
        val admin = token(login)
        assertEquals("true", s.mdd("/dbmanage/authentication", admin).text)
        assertEquals("true", s.mdd("/dbmanage/isReady", admin).text)
        // getConfigItems returns its items as a JSON string inside the result field, so the check
        // looks for the quoted key slowQueryTime in that text.
        val items = s.mdd("/httpolap/function", admin, type = "application/json", body = """{"name":"getConfigItems"}""")
        assertTrue(json(items)["result"].asText().contains("\"slowQueryTime\""), items.toString())
        // A token far from its expiry is not renewed.
        assertEquals("""{"token":"","expiry":"0"}""", s.mdd("/account/refreshToken", admin, type = "application/json").text)

        // The random part r2 after the colon is also the value of the sign, which hashes the user
        // name, the encoded password and the roles run together.
        val pw = b64("Web#pass1:r2")
        val add = s.mdd("/account/admin/addNormalAccount", admin, "newUserName" to "acc_web", "newPassword" to pw, "roles" to "reader",
            "sign" to hash("acc_web${pw}reader", "r2"))
        assertEquals("true", add.text, add.toString())
        // getNormalAccount answers with a JSON object keyed by user name, with the roles as each
        // value.
        assertEquals("reader", json(s.mdd("/account/getNormalAccount", admin))["acc_web"].asText())
        val user = token(s.webLogin("acc_web", "Web#pass1"))
        // A reader's token gets past the filter, but the admin-only call fails with status 500 and
        // the role message.
        fails(s.mdd("/account/getNormalAccount", user), "The role admin or admin is required.")

        // The user's own change; the token issued for the old password stops working.
        val old = b64("Web#pass1:r3")
        val new = b64("Web#pass2:x")
        // The sign reuses the old password's random part r3; the new password's suffix x does not
        // enter it.
        assertEquals("true", s.mdd("/account/modifyPassword", user, "oldPassword" to old, "newPassword" to new, "sign" to hash("acc_web$old$new", "r3")).text)
        // The token issued before the change now gets 401 from the filter.
        assertEquals(401, s.mdd("/dbmanage/authentication", user).status)
        fails(s.webLogin("acc_web", "Web#pass1"), "The user name or password is wrong.")
        token(s.webLogin("acc_web", "Web#pass2"))

        val np = b64("Web#pass3:r4")
        // An admin reset is signed over the user name and the new encoded password with its random
        // part r4, while the role change on the next line carries no sign.
        assertEquals("true", s.mdd("/account/admin/modifyNormalAccountPassword", admin, "normalUserName" to "acc_web", "newPassword" to np,
            "sign" to hash("acc_web$np", "r4")).text)
        assertEquals("true", s.mdd("/account/admin/modifyNormalAccountRoles", admin, "normalUserName" to "acc_web", "newRoles" to "writer").text)
        assertEquals("writer", json(s.mdd("/account/getNormalAccount", admin))["acc_web"].asText())
        val again = token(s.webLogin("acc_web", "Web#pass3"))
        // After the delete, the account's last token gets 401 and its password fails like a wrong
        // one.
        assertEquals("true", s.mdd("/account/admin/deleteNormalAccount", admin, "deleteUserName" to "acc_web").text)
        assertEquals(401, s.mdd("/dbmanage/authentication", again).status)
        fails(s.webLogin("acc_web", "Web#pass3"), "The user name or password is wrong.")
    }

    @Test
    fun `the filter refuses missing, Basic and badly signed tokens, and ten wrong passwords in a row lock the user`() {
        Shared.admin
        // With no token, mdd sends only Content-Type, and the filter answers 401.
        assertEquals(401, s.mdd("/dbmanage/authentication", null).status)
        // The shared admin credential sent as the Authorization header with a made-up Signature is
        // refused as well.
        assertEquals(401, s.mdd("/dbmanage/authentication", null, "Authorization" to Shared.admin, "Signature" to "x").status)
        val admin = token(s.webLogin("admin", ADMIN_PASSWORD))
        // Extra headers come last in mdd's map and so replace the correct Signature. Hashing the
        // right Authorization with other instead of echo7 gives the 401 and its message.
        val badSignature = s.mdd("/dbmanage/authentication", admin, "Signature" to hash(authHeaders(admin).getValue("Authorization"), "other"))
        assertEquals(401, badSignature.status)
        assertTrue(badSignature.text.contains("The signature is wrong."), badSignature.toString())
        // The token has three dot-separated parts. Reversing the last one while mdd still signs
        // the headers correctly leaves only the token's own signature broken.
        val (head, body, sig) = admin.removePrefix("OAuth ").split(".")
        assertEquals(401, s.mdd("/dbmanage/authentication", "OAuth $head.$body.${sig.reversed()}").status)
        // The password carries random part r5 but the sign is made with r6, so the login fails
        // with status 500 rather than 401.
        val p = b64("$ADMIN_PASSWORD:r5")
        fails(s.request("POST", "/mdd/account/login", null, mapOf("Content-Type" to "application/json", "userName" to "admin",
            "password" to p, "sign" to hash(p, "r6"), "version" to "2")), "The signature is wrong.")

        // This path takes the password in plain text, with no base64 and no sign.
        val added = s.post("/account/addNormalAccount", type = "text/plain",
            headers = mapOf("Authorization" to Shared.admin, "newUserName" to "acc_lock", "newPassword" to "Lock#pass1", "roles" to "reader"))
        assertEquals("true", added.text, added.toString())
        // A right password clears the count.
        repeat(5) { fails(s.webLogin("acc_lock", "Wrong#pass1"), "The user name or password is wrong.") }
        token(s.webLogin("acc_lock", "Lock#pass1"))
        // Nine wrong tries in a row still report a wrong password. The tenth, and every try after
        // it even with the right password, reports the lock.
        repeat(9) { fails(s.webLogin("acc_lock", "Wrong#pass1"), "The user name or password is wrong.") }
        fails(s.webLogin("acc_lock", "Wrong#pass1"), "Too many failed logins")
        fails(s.webLogin("acc_lock", "Lock#pass1"), "Too many failed logins")
        // The lock is held per user, so the admin still logs in.
        token(s.webLogin("admin", ADMIN_PASSWORD))

        // A user without roles logs in on the web console; one whose password holds colons logs in with Basic.
        for ((name, password) in listOf("acc_norole" to "NoRole#1", "acc_colon" to "Col:on#1:")) {
            val added = s.post("/account/addNormalAccount", type = "text/plain",
                headers = mapOf("Authorization" to Shared.admin, "newUserName" to name, "newPassword" to password, "roles" to ""))
            assertEquals("true", added.text, added.toString())
        }
        token(s.webLogin("acc_norole", "NoRole#1"))
        // The colon user's Basic header gets past authentication to the permission check, which
        // refuses a user with no roles.
        fails(s.post("/httpolap/function", """{"name":"getConfigItems"}""", mapOf("Authorization" to basic("acc_colon", "Col:on#1:"),
            "ClientVersion" to "2.1")), "Permission denied.")
    }
}

internal val mapper = ObjectMapper()

internal fun json(r: OlapProcess.Response): JsonNode = mapper.readTree(r.text)

internal fun fails(r: OlapProcess.Response, message: String) {
    assertEquals(500, r.status, r.toString())
    assertTrue(r.text.contains(message), r.toString())
}

/** The page's hash: hex SHA-512 of the salt followed by the source. */
internal fun hash(key: String, value: String): String = MessageDigest.getInstance("SHA-512")
    .apply { update(key.toByteArray()) }.digest("$key:$value".toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * Encodes the UTF-8 bytes as standard base64 with padding; for example, b64("a:b") gives YTpi.
 */
internal fun b64(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray())

/** The page's login: the password sent as base64("<plain>:<random>"), signed with the random part. */
internal fun OlapProcess.webLogin(user: String, password: String, rememberMe: Boolean = false): OlapProcess.Response {
    // The random part is always r1, so every login here is signed the same way.
    val p = b64("$password:r1")
    return request("POST", "/mdd/account/login", null, mapOf("Content-Type" to "application/json", "userName" to user,
        "password" to p, "sign" to hash(p, "r1"), "rememberMe" to "$rememberMe", "version" to "2"))
}

/**
 * Reads the token field and fails the test, showing the response, unless the token starts with
 * "OAuth ".
 */
internal fun token(r: OlapProcess.Response): String = json(r)["token"].asText().also { assertTrue(it.startsWith("OAuth "), r.toString()) }

/** What the page sends with a token: the token and a random echo, signed. */
internal fun authHeaders(token: String): Map<String, String> {
    // For the token "OAuth abc", the header is "OAuth " followed by b64("abc:echo7"), and the
    // Signature hashes that whole header with echo7.
    val auth = "OAuth " + b64(token.removePrefix("OAuth ") + ":echo7")
    return mapOf("Authorization" to auth, "Signature" to hash(auth, "echo7"))
}

/**
 * The maps are joined left to right, so any extra header of the same name replaces Content-Type or
 * the auth headers. A null body sends none.
 */
internal fun OlapProcess.mdd(path: String, token: String?, vararg headers: Pair<String, String>, type: String = "text/plain", body: String? = null) =
    request("POST", "/mdd$path", body?.toByteArray(), mapOf("Content-Type" to type) + (token?.let(::authHeaders) ?: emptyMap()) + headers)
