/*
 * Runs the reset program from the jar against a fresh root, feeds its stdin and reads its merged
 * output. A too-short password given as an argument is refused and shiro.ini is left untouched,
 * while a valid one is written as a 256-hex-digit hash. Answering n interactively changes nothing.
 * Answering y asks again after each refused password and then takes a salt. At the end the server
 * starts and only the last password logs in.
 */
package kd.bos.olap.server.accounts

import java.io.File
import kd.bos.olap.OlapProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class ResetAdminPasswordIT {
    private fun OlapProcess.reset(input: String, vararg args: String): Pair<Int, String> {
        val proc = java("kd.bos.olap.server.OlapResetAdminPasswordMain", *args).start()
        // Closing stdin after the input lets a prompt that waits for more read end of input
        // instead of hanging.
        proc.outputStream.use { it.write(input.toByteArray()) }
        val out = proc.inputStream.bufferedReader().readText()
        return proc.waitFor() to out
    }

    @Test
    fun `the admin password is reset from the command line and interactively, and the admin logs in with it`() {
        OlapProcess().use { p ->
            val ini = File(p.root, "conf/shiro.ini")
            val original = ini.readText()
            val (code, out) = p.reset("", "Short#1")
            assertNotEquals(0, code, out)
            assertTrue(out.contains("A password has 8 to 256 characters"), out)
            assertEquals(original, ini.readText())

            val (argCode, argOut) = p.reset("", "Arg#pass1")
            assertEquals(0, argCode, argOut)
            assertTrue(argOut.contains("The admin password has been reset."), argOut)
            assertTrue(Regex("\nadmin = [0-9a-f]{256},admin\n").containsMatchIn(ini.readText()), ini.readText())
            val afterArg = ini.readText()
            p.reset("n\nInter#pass2\n")
            // Declining with n leaves the file byte for byte as the argument run wrote it.
            assertEquals(afterArg, ini.readText())

            // Each refused password is asked for again: too short, no symbol, a space.
            val (_, asked) = p.reset("y\nAbc#123\nabcdefg12\nAbc 1234#\nInter#pass2\nmysalt\n")
            assertEquals(3, Regex("A password has 8 to 256 characters.*Enter the password again").findAll(asked).count(), asked)
            // The salt typed last appears as admin's value in shiro.ini.
            assertTrue(ini.readText().contains("\nadmin = mysalt\n"), ini.readText())

            p.start()
            assertEquals("true", p.post("/account/adminHasSetPassword", type = "text/plain").text)
            fun login(pw: String) = p.post("/account/login", headers = mapOf("userName" to "admin", "password" to pw)).status
            // Only the interactive password works, and the earlier argument password now gives
            // 500.
            assertEquals(listOf(200, 500), listOf(login("Inter#pass2"), login("Arg#pass1")))
        }
    }
}
