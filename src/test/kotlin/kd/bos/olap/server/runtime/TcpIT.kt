/*
 * Tests the server's TCP protocol by sending varint-length-delimited protobuf MessageInfo frames
 * over a plain socket. It covers login, commands with chunked bodies, autocommit transactions, the
 * connection limit and session cancellation. The nested Tcp class writes one frame per send and
 * reads one reply per read. A test must therefore consume every reply the server sends before it
 * expects the next one, or later reads pick up stale frames. HTTP calls through the shared Client
 * check from outside what a TCP session has committed, left uncommitted or closed.
 */
package kd.bos.olap.server.runtime

import com.google.protobuf.ByteString
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.Socket
import kd.bos.olap.OlapProcess
import kd.bos.olap.Shared
import kd.bos.olap.server.tcp.RequestMessageInfo.Authorization
import kd.bos.olap.server.tcp.RequestMessageInfo.AutoCommit
import kd.bos.olap.server.tcp.RequestMessageInfo.Data
import kd.bos.olap.server.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.server.tcp.RequestMessageInfo.Property
import kd.bos.olap.server.tcp.RequestMessageInfo.Type
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TcpIT {
    private val c = Client(Shared.server, Shared.admin)
    private val query = """{"dimensions":["D"],"measures":["M"]}"""

    /** A connection to the TCP port: varint-delimited MessageInfo frames both ways. */
    private class Tcp(port: Int = Shared.tcpPort) : Closeable {
        /**
         * The 30 s read timeout turns a missing reply into a SocketTimeoutException instead of a
         * hung test.
         */
        private val socket = Socket("127.0.0.1", port).apply { soTimeout = 30_000 }

        /**
         * Properties go into extProperties as key-value pairs; build fills the field specific to
         * the message type.
         */
        fun send(type: Type, properties: Map<String, String> = emptyMap(), build: MessageInfo.Builder.() -> Unit = {}) {
            val m = MessageInfo.newBuilder().setType(type)
            properties.forEach { (k, v) -> m.addExtProperties(Property.newBuilder().setKey(k).setValue(v)) }
            m.apply(build).build().writeDelimitedTo(socket.getOutputStream())
        }

        /** The next message, null once the server has closed the connection. */
        fun read(): MessageInfo? = MessageInfo.parseDelimitedFrom(socket.getInputStream())

        /**
         * The reply is EOF when the login is accepted and ERROR when it is refused, as the tests
         * check.
         */
        fun login(authorization: String): MessageInfo? {
            send(Type.AUTHORIZATION) { setAuthorization(Authorization.newBuilder().setAut(authorization)) }
            return read()
        }

        fun autoCommit(on: Boolean): MessageInfo? {
            send(Type.AUTOCOMMIT) { setAutoCommit(AutoCommit.newBuilder().setIsAutoCommit(on)) }
            return read()
        }

        /** Runs a command with its body sent in the given DATA chunks; gives the reply body, or "ERROR <message>". */
        fun command(route: String, cube: String, command: String = "", vararg chunks: String): String {
            // The route, cube and command text travel as properties of the COMMAND frame; the body
            // follows as DATA frames closed by EOF.
            send(Type.COMMAND, mapOf("route" to route, "cubeName" to cube, "command" to command))
            chunks.forEach { send(Type.DATA) { setData(Data.newBuilder().setBytes(ByteString.copyFromUtf8(it))) } }
            send(Type.EOF)
            val body = ByteArrayOutputStream()
            while (true) {
                // Reply DATA frames are joined until EOF. A null read means the server closed the
                // connection and fails the test here.
                val m = read()!!
                when (m.type) {
                    Type.DATA -> m.data.bytes.writeTo(body)
                    Type.EOF -> return body.toString(Charsets.UTF_8)
                    else -> return "${m.type} ${m.error.message}"
                }
            }
        }

        override fun close() = socket.close()
    }

    @Test
    fun `a TCP client logs in, creates a cube, writes a streamed body and queries it back`() {
        val cube = "rtTcp"
        Tcp().use { t ->
            val hello = t.login(Shared.admin)!!
            assertEquals(Type.EOF, hello.type)
            assertEquals("1.0", hello.extPropertiesList.single { it.key == "serverVersion" }.value)
            assertEquals("true", t.command("/httpolap/updateMetadata", cube,
                """{"metadataType":"Cube","action":"create","name":"$cube","dimensions":["D"],"measures":["M"]}"""))
            // The body is split across three DATA frames, one break falling inside "b\t2". The
            // server joins them into the header and the cells a=1 and b=2.
            assertEquals("true", t.command("/httpolap/write", cube, "", Client.WRITE_HEAD + "\na\t1", "\nb\t", "2\n"))
            // A heartbeat gets no reply, so the next frame read belongs to the query.
            t.send(Type.HEARTBEAT)
            assertEquals("a\t1\nb\t2\n", t.command("/httpolap/query", cube, query))
        }
        // Autocommit is on by default, so the write is visible over HTTP after the socket is
        // closed.
        assertEquals("a\t1\nb\t2\n", c.query(cube, query))
    }

    @Test
    fun `with autocommit off a write stays open until commit, and rollback drops it`() {
        val cube = "rtTcpTx"
        c.createCube(cube)
        Tcp().use { t ->
            t.login(Shared.admin)
            assertEquals(Type.EOF, t.autoCommit(false)?.type)
            assertEquals("true", t.command("/httpolap/write", cube, "", Client.WRITE_HEAD + "\na\t1\n"))
            // This session sees its own uncommitted write, while the HTTP check on the next line
            // sees nothing.
            assertEquals("a\t1\n", t.command("/httpolap/query", cube, query))
            assertEquals("", c.query(cube, query))
            // Autocommit cannot be switched back while the write's transaction is open; the server
            // answers ERROR.
            val refused = t.autoCommit(true)!!
            assertEquals(Type.ERROR, refused.type)
            assertTrue(refused.error.message.contains("Auto commit cannot change inside a transaction."), refused.error.message)
            // rollback and commit are sent as routes of ordinary commands.
            assertEquals("true", t.command("rollback", cube))
            assertEquals("", t.command("/httpolap/query", cube, query))
            assertEquals("true", t.command("/httpolap/write", cube, "", Client.WRITE_HEAD + "\nb\t2\n"))
            assertEquals("", c.query(cube, query))
            assertEquals("true", t.command("commit", cube))
        }
        // Only b=2 remains, because a=1 was rolled back before the second write was committed.
        assertEquals("b\t2\n", c.query(cube, query))
    }

    @Test
    fun `a second login on one connection ends the first session`() {
        val cube = "rtTcpRelogin"
        c.createCube(cube)
        Tcp().use { t ->
            t.login(Shared.admin)
            t.autoCommit(false)
            assertEquals("true", t.command("/httpolap/write", cube, "", Client.WRITE_HEAD + "\na\t1\n"))
            // A second login on the same socket is accepted, and the cube then shows no executing
            // session.
            assertEquals(Type.EOF, t.login(Shared.admin)?.type)
            assertEquals("[]", c.ok("/dbmanage/getExecutingSessions", headers = mapOf("cubeName" to cube)))
        }
    }

    @Test
    fun `the body of a failed command is refused once the buffer is full, and the connection goes on`() {
        val cube = "rtTcpFailed"
        c.createCube(cube)
        Tcp().use { t ->
            t.login(Shared.admin)
            // The cube rtTcpNone was never created, so ERROR comes back at once, before any body
            // is sent.
            t.send(Type.COMMAND, mapOf("route" to "/httpolap/query", "cubeName" to "rtTcpNone", "command" to query))
            assertEquals(Type.ERROR, t.read()?.type)
            // The failed command's body is still sent as 1100 one-byte DATA frames followed by
            // EOF.
            repeat(1100) { t.send(Type.DATA) { setData(Data.newBuilder().setBytes(ByteString.copyFromUtf8("x"))) } }
            t.send(Type.EOF)
            t.send(Type.COMMAND, mapOf("route" to "/httpolap/query", "cubeName" to cube, "command" to query))
            t.send(Type.EOF)
            // Further ERROR frames may come for the discarded body, so they are skipped until the
            // second command's EOF.
            var reply = t.read()!!
            while (reply.type == Type.ERROR) reply = t.read()!!
            assertEquals(Type.EOF, reply.type)
        }
    }

    @Test
    fun `a connection over maxConnectSize is refused and closed, and frees no place of the open ones`() {
        // Uses its own server process with maxConnectSize 1, so a second connection is over the
        // limit.
        val port = OlapProcess.freePort()
        OlapProcess(mapOf("tcpPort" to "$port", "maxConnectSize" to "1", "readerIdleTime" to "600")).use { p ->
            p.start()
            val admin = p.setAdminPassword()
            val first = Tcp(port)
            assertEquals(Type.EOF, first.login(admin)?.type)
            // Each refused socket gets an ERROR "connect reject!" and is then closed. A second
            // refusal shows that closing the first refused socket did not free a place.
            repeat(2) {
                Tcp(port).use { refused ->
                    assertTrue(refused.read()!!.error.message.contains("connect reject!"))
                    assertNull(refused.read())
                }
            }
            first.close()
            // Gives the server time to handle the close of the only accepted connection before a
            // new one is tried.
            Thread.sleep(500)
            Tcp(port).use { assertEquals(Type.EOF, it.login(admin)?.type) }
        }
    }

    @Test
    fun `commands wait for a login, and a cancelled session closes and rolls back on its next heartbeat`() {
        val cube = "rtTcpCancel"
        val byCube = mapOf("cubeName" to cube)
        c.createCube(cube)
        Tcp().use { t ->
            t.send(Type.HEARTBEAT)
            t.send(Type.COMMAND, mapOf("route" to "/httpolap/query", "cubeName" to cube, "command" to query))
            val refused = t.read()!!
            assertTrue(refused.error.message.contains("Not logged in: message COMMAND refused."), refused.toString())
            // A failed login answers ERROR but keeps the connection, and the following login
            // succeeds on it.
            assertEquals(Type.ERROR, t.login(OlapProcess.basic("rtNobody", "Wrong#pass1"))?.type)
            assertEquals(Type.EOF, t.login(Shared.admin)?.type)
            t.autoCommit(false)
            assertEquals("true", t.command("/httpolap/write", cube, "", Client.WRITE_HEAD + "\na\t1\n"))
            // The open write shows up over HTTP as the cube's only session, with a
            // WriteTransaction as its current item.
            val session = json.readTree(c.ok("/dbmanage/getExecutingSessions", headers = byCube)).single()
            assertEquals("WriteTransaction", session["currentTransactionItem"]["type"].asText())
            c.ok("/dbmanage/cancelExecuting", headers = mapOf("sessionId" to session["id"].asText()))
            // After the cancel, this heartbeat makes the server close the socket, which read
            // reports as null.
            t.send(Type.HEARTBEAT)
            assertNull(t.read())
        }
        // The uncommitted a=1 is gone and the cube has no executing session left.
        assertEquals("", c.query(cube, query))
        assertEquals("[]", c.ok("/dbmanage/getExecutingSessions", headers = byCube))
    }
}
