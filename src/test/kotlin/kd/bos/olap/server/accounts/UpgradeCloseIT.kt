/*
 * Builds an old-style conf by hand and starts the server on it: a shiro.ini with [main] and [urls]
 * sections, passwords in plain, older and upgraded forms and an autoProxy user, plus a shiro block
 * in web.xml and custom mdd.ini and mdd.xml. It then checks how each file was rewritten and that
 * old passwords still log in. Next it shows that an admin's /dbmanage/close ends the process with
 * exit code 0 while a reader's is refused. A second test starts with os.arch overridden and
 * without the bypass flag, and expects exit code 1 and one line of output.
 */
package kd.bos.olap.server.accounts

import java.io.File
import kd.bos.olap.OlapProcess
import kd.bos.olap.OlapProcess.Companion.basic
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UpgradeCloseIT {
    /**
     * The autoProxy user's stored value, and the start is expected to delete this user.
     */
    private val legacyProxy = "e2ad1cef28b68b362fb1957b0815ab93986f392269a41cd43f34578949ea97a071ebc130cfe6ed99910ab04805382083d5f2dfce54f3f630b59f46b328b87462"
    /**
     * The shiro listener and filter lines as an old web.xml held them, of which no mention of
     * shiro may remain after the start.
     */
    private val shiroBlock = listOf("<!-- shiro config start-->", "<listener>",
        "    <listener-class>org.apache.shiro.web.env.EnvironmentLoaderListener</listener-class>", "</listener>", "<filter>",
        "    <filter-name>ShiroFilter</filter-name>", "    <filter-class>org.apache.shiro.web.servlet.ShiroFilter</filter-class>", "</filter>",
        "<filter-mapping>", "    <filter-name>ShiroFilter</filter-name>", "    <url-pattern>/*</url-pattern>", "</filter-mapping>",
        "<!-- shiro config end -->").joinToString("\n") { "    $it" }

    @Test
    fun `an old conf is upgraded at start, and an admin's close over HTTP stops the server`() {
        OlapProcess().use { p ->
            val conf = File(p.root, "conf")
            // bob holds a plain password, carol the older SHA-512 form, dave a hash already upgraded.
            val stored = "f".repeat(256)
            File(conf, "shiro.ini").writeText("""
                [main]
                iniRealm = org.apache.shiro.realm.text.IniRealm
                [users]
                admin = Adm1n#old,admin
                bob = Bob#pass1,reader
                carol = ${hash("carol", "Carol#pw1")},reader
                dave = $stored,reader
                autoProxy = $legacyProxy,admin
                autoBackup = Back#pass1,reader
                [roles]
                admin = *
                reader = cube:query
                [urls]
                /** = authcBasic
                """.trimIndent())
            val webXml = File(conf, "web.xml")
            // The old block as it stood, right before the closing tag.
            webXml.writeText(webXml.readText().replace("</web-app>", "$shiroBlock\n</web-app>"))
            // These two files are replaced at start by the shipped copies under resources/conf, as
            // checked below.
            File(conf, "mdd.ini").writeText("[main]\nrealm = x.Realm\n[urls]\n/** = anon\n")
            File(conf, "mdd.xml").writeText("<web-app/>\n")
            p.start()

            val ini = File(conf, "shiro.ini").readText()
            // Only the part before [salts] is searched for autoProxy, so a salt entry could still
            // name it.
            assertFalse(ini.contains("[main]") || ini.contains("[urls]") || ini.substringBefore("[salts]").contains("autoProxy"), ini)
            // Each of these users gets a new 256-hex-digit hash and a line under [salts], while
            // dave, already upgraded, is not rehashed.
            for (user in listOf("admin", "bob", "carol", "autoBackup")) {
                assertTrue(Regex("\n$user = [0-9a-f]{256},").containsMatchIn(ini), ini)
                assertTrue(Regex("\\[salts][^\\[]*\n$user = [0-9a-f]+").containsMatchIn(ini), ini)
            }
            assertTrue(ini.contains("\ndave = $stored,reader\n"), ini)
            assertTrue(p.out.contains("The autoProxy user has been deleted."), p.out)
            assertFalse(webXml.readText().contains("shiro"))
            val shipped = File(System.getProperty("conf.dir"), "../resources/conf")
            assertEquals(File(shipped, "mdd.ini").readText(), File(conf, "mdd.ini").readText())
            assertEquals(File(shipped, "mdd.xml").readText(), File(conf, "mdd.xml").readText())

            fun login(user: String, pw: String) = p.post("/account/login", headers = mapOf("userName" to user, "password" to pw)).status
            // Plain and older-form passwords alike still log in after the upgrade, and a wrong
            // password gives 500.
            assertEquals(listOf(200, 200, 200, 500), listOf(login("bob", "Bob#pass1"), login("carol", "Carol#pw1"), login("autoBackup", "Back#pass1"), login("bob", "x")))
            token(p.webLogin("admin", "Adm1n#old"))

            fun close(auth: String) = p.post("/dbmanage/close", headers = mapOf("Authorization" to auth, "ClientVersion" to "2.1"), type = "text/plain")
            fails(close(basic("bob", "Bob#pass1")), "Permission denied.")
            // The refused close leaves the process running.
            assertTrue(p.process.isAlive)
            assertEquals("true", close(basic("admin", "Adm1n#old")).text)
            // The close reply arrives before the server stops, and waitFor then sees exit code 0.
            assertEquals(0, p.waitFor())
        }
    }

    @Test
    fun `the start stops on a CPU it does not support`() {
        OlapProcess().use { p ->
            fun run(vararg flags: String): Pair<Int, String> {
                val b = p.java("kd.bos.olap.server.OlapWebServerMain")
                // The bypass flag is removed and the new -D flags go right after the java path,
                // before -cp, so the JVM takes them as system properties.
                b.command().apply { remove("-DEnableMddOtherCpu=true"); addAll(1, flags.toList()) }
                val proc = b.start()
                return proc.inputStream.bufferedReader().readText().let { proc.waitFor() to it }
            }
            // The start stops with exit code 1 and prints only this one line.
            assertEquals(1 to "This CPU architecture is not supported; start with -DEnableMddOtherCpu=true to run anyway.\n", run("-Dos.arch=sparc"))
        }
    }
}
