/*
 * Runs a line-delimited JSON link between two devices on one LAN, either by listening on a free
 * port and returning a TeamInviteCodec invite, or by dialing a host and port. Both paths end in
 * attach, which stores the socket and writer, sends a hello, fires onConnected and then blocks
 * reading lines until the stream ends. Each startServer or connect first calls close to reset the
 * shared volatile state.
 */
package com.pellavel.chess.ui

import com.pellavel.chess.domain.TeamInviteCodec
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Executors

/** Native same-LAN host/join transport. */
class LanChessTransport {
    /**
     * Runs the accept loop and each blocking connect and read loop off the caller's thread.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * One worker, so sent messages leave in the order send was called.
     */
    private val outgoing = Executors.newSingleThreadExecutor()
    private val writeLock = Any()

    /**
     * attach compares against this to decide whether its ending still counts as the current
     * connection's disconnect.
     */
    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var serverSocket: ServerSocket? = null

    @Volatile
    private var writer: BufferedWriter? = null

    var onMessage: ((JSONObject) -> Unit)? = null
    var onConnected: (() -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null

    fun startServer(teamId: String, inviteCode: String, memberId: String, memberName: String): String? {
        close()
        // Port 0 lets the system pick a free port, which is later put into the invite.
        val server = runCatching { ServerSocket(0) }.getOrNull() ?: return null
        serverSocket = server
        executor.execute {
            while (!server.isClosed) {
                // attach blocks until this peer's stream ends, so the next accept waits and only
                // one peer is served at a time.
                val accepted = runCatching { server.accept() }.getOrNull() ?: break
                attach(accepted, teamId, inviteCode, memberId, memberName)
            }
        }
        // Without a usable LAN address no invite can be built, so the listener is torn down and
        // null returned.
        val host = localIpv4() ?: run { close(); return null }
        return TeamInviteCodec.encode(teamId, inviteCode, host, server.localPort)
    }

    fun connect(host: String, port: Int, teamId: String, inviteCode: String, memberId: String, memberName: String) {
        close()
        executor.execute {
            runCatching { Socket(host, port) }
                .onSuccess { attach(it, teamId, inviteCode, memberId, memberName) }
                .onFailure { onDisconnected?.invoke() }
        }
    }

    /**
     * The writer is read when the task runs, not when send is called; with no writer the message
     * is dropped, and write errors are swallowed.
     */
    fun send(message: JSONObject) {
        outgoing.execute {
            synchronized(writeLock) {
                runCatching {
                    writer?.apply {
                        write(message.toString())
                        newLine()
                        flush()
                    }
                }
            }
        }
    }

    /**
     * Nulling socket makes a still-reading attach skip onDisconnected as it unwinds, so close
     * never fires that callback.
     */
    fun close() {
        runCatching { socket?.close() }
        runCatching { serverSocket?.close() }
        socket = null
        serverSocket = null
        writer = null
    }

    private fun attach(newSocket: Socket, teamId: String, inviteCode: String, memberId: String, memberName: String) {
        runCatching {
            socket = newSocket
            writer = BufferedWriter(OutputStreamWriter(newSocket.getOutputStream(), Charsets.UTF_8))
            val hello = JSONObject()
                .put("type", "hello")
                .put("teamId", teamId)
                .put("inviteCode", inviteCode)
                .put("memberId", memberId)
                .put("memberName", memberName)
            // Queued before onConnected, so the hello leaves ahead of anything the callback sends.
            send(hello)
            onConnected?.invoke()
            val reader = BufferedReader(InputStreamReader(newSocket.getInputStream(), Charsets.UTF_8))
            while (true) {
                val line = reader.readLine() ?: break
                // Lines that aren't valid JSON are skipped without ending the connection.
                runCatching { JSONObject(line) }.onSuccess { onMessage?.invoke(it) }
            }
        }
        runCatching { newSocket.close() }
        // A stale attach whose socket has been replaced leaves the newer connection's state alone.
        if (socket === newSocket) {
            socket = null
            writer = null
            onDisconnected?.invoke()
        }
    }

    /**
     * Collects IPv4 addresses of up, non-loopback interfaces for LanIpv4Picker; any error gives
     * null.
     */
    private fun localIpv4(): String? = runCatching {
        val candidates = Collections.list(NetworkInterface.getNetworkInterfaces())
            .asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { networkInterface ->
                Collections.list(networkInterface.inetAddresses)
                    .asSequence()
                    .filterIsInstance<Inet4Address>()
                    .filter { !it.isLoopbackAddress }
                    .map { address ->
                        LanIpv4Candidate(
                            address = address.hostAddress.orEmpty(),
                            interfaceName = networkInterface.name.orEmpty(),
                        )
                    }
            }
            .filter { it.address.isNotBlank() }
            .toList()
        LanIpv4Picker.pick(candidates)
    }.getOrNull()
}
