/*
 * Runs a one-peer classic Bluetooth RFCOMM link for a chess team session, either as host or as
 * client. As host, startServer accepts connections on a background thread and returns an encoded
 * invite. As client, connect dials a known address, while connectByName first discovers devices by
 * name and connects only on a single match. Every connected socket passes through attach, which
 * swaps it in as the current socket under writeLock, queues a hello message, then blocks reading
 * newline-delimited JSON for onMessage. close tears down discovery, the current connection and the
 * server socket. Callbacks may fire on executor threads.
 */
package com.pellavel.chess.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.pellavel.chess.domain.TeamInviteCodec
import com.pellavel.chess.domain.TeamInviteTransport
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

internal class BluetoothChessTransport(context: Context) {
    /**
     * Callbacks are read at each event, so they can be set or replaced at any time; a null
     * callback simply drops that event.
     */
    var onConnected: (() -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null
    var onMessage: ((JSONObject) -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    private val appContext = context.applicationContext
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Runs the accept loop, each client connect, and the blocking read loop inside attach, each on
     * its own thread.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * A single thread, so queued messages are written in the order send was called.
     */
    private val outgoing = Executors.newSingleThreadExecutor()
    /**
     * Guards both the socket/writer swap in attach and each write in send, so a write never runs
     * halfway through a swap.
     */
    private val writeLock = Any()

    @Volatile private var serverSocket: BluetoothServerSocket? = null
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var writer: BufferedWriter? = null
    @Volatile private var discoveryReceiver: BroadcastReceiver? = null
    @Volatile private var discoveryTargetName: String? = null
    /**
     * Keyed by address, so a device reported several times during one discovery counts once.
     */
    private val discoveryMatches = LinkedHashMap<String, BluetoothDevice>()

    /**
     * Closes any earlier session first. It returns null after onError when there is no adapter,
     * Bluetooth is off, no local name is available, or listening fails. The name is required
     * because the invite carries it and connectByName matches on it.
     */
    fun startServer(teamId: String, inviteCode: String, memberId: String, memberName: String): String? {
        close()
        val localAdapter = adapter
        if (localAdapter == null) {
            onError?.invoke("本机不支持蓝牙")
            return null
        }
        if (!requireEnabled(localAdapter, "请先打开蓝牙再创建蓝牙主机")) return null
        val hostName = runCatching { localAdapter.name }.getOrNull()
            ?.trim()
            ?.takeIf(String::isNotBlank)
        if (hostName == null) {
            onError?.invoke("系统未提供本机蓝牙名称，请先在系统设置中设置设备名称")
            return null
        }
        // The address is optional: it becomes null when unreadable or rejected by
        // isUsableBluetoothAddress, so the invite may hold only the name.
        val address = runCatching { localAdapter.address }.getOrNull()
            ?.takeIf { isUsableBluetoothAddress(it) }
        val created = runCatching {
            localAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID)
        }
        val server = created.getOrElse { error ->
            onError?.invoke(error.message?.takeIf(String::isNotBlank) ?: "蓝牙主机启动失败")
            return null
        }
        serverSocket = server
        executor.execute {
            try {
                // attach blocks until that connection's read loop ends, so the next client is
                // accepted only after the current one has gone.
                while (true) {
                    val accepted = server.accept()
                    attach(accepted, teamId, inviteCode, memberId, memberName)
                }
            } catch (_: Exception) {
                // accept() throws once the server socket has been closed.
            } finally {
                // Also reached when accept or attach throws, so the server socket is closed on
                // every exit.
                runCatching { server.close() }
            }
        }
        return TeamInviteCodec.encode(
            teamId = teamId,
            inviteCode = inviteCode,
            bluetoothName = hostName,
            transport = TeamInviteTransport.BLUETOOTH,
            bluetoothAddress = address,
        )
    }

    /**
     * Returns false when there is no adapter or reading scanMode throws.
     */
    fun isDiscoverable(): Boolean = runCatching {
        adapter?.scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
    }.getOrDefault(false)

    /**
     * Rebuilds the invite from the current name and address without restarting the server. Only
     * Bluetooth being off reports an error; no server, no adapter or a blank name return null
     * silently.
     */
    fun refreshServerInvite(teamId: String, inviteCode: String): String? {
        if (serverSocket == null) return null
        val localAdapter = adapter ?: return null
        if (!requireEnabled(localAdapter, "请先打开蓝牙再刷新主机信息")) return null
        val hostName = runCatching { localAdapter.name }.getOrNull()
            ?.trim()
            ?.takeIf(String::isNotBlank)
            ?: return null
        val address = runCatching { localAdapter.address }.getOrNull()
            ?.takeIf { isUsableBluetoothAddress(it) }
        return TeamInviteCodec.encode(
            teamId = teamId,
            inviteCode = inviteCode,
            bluetoothName = hostName,
            transport = TeamInviteTransport.BLUETOOTH,
            bluetoothAddress = address,
        )
    }

    fun connect(address: String, teamId: String, inviteCode: String, memberId: String, memberName: String) {
        close()
        val localAdapter = adapter
        if (localAdapter == null) {
            onError?.invoke("本机不支持蓝牙")
            return
        }
        if (!requireEnabled(localAdapter, "请先打开蓝牙再加入蓝牙主机")) return
        // getRemoteDevice throws on a malformed address; runCatching turns that into the not-found
        // error.
        val device = runCatching { localAdapter.getRemoteDevice(address) }.getOrNull()
        if (device == null) {
            onError?.invoke("找不到这台蓝牙设备")
            return
        }
        connectDevice(device, teamId, inviteCode, memberId, memberName)
    }

    fun connectByName(
        name: String,
        teamId: String,
        inviteCode: String,
        memberId: String,
        memberName: String,
    ) {
        close()
        val localAdapter = adapter
        if (localAdapter == null) {
            onError?.invoke("本机不支持蓝牙")
            return
        }
        if (!requireEnabled(localAdapter, "请先打开蓝牙再加入蓝牙主机")) return
        val targetName = name.trim().takeIf(String::isNotBlank)
        if (targetName == null) {
            onError?.invoke("二维码缺少蓝牙主机名")
            return
        }
        // Target and match set are reset before the receiver is registered, so no stale match from
        // an earlier search can count.
        discoveryTargetName = targetName
        discoveryMatches.clear()
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = intent.bluetoothDeviceExtra() ?: return
                        val foundName = runCatching { device.name }.getOrNull()
                        // Exact, case-sensitive comparison against the trimmed target name.
                        if (foundName == discoveryTargetName) {
                            val address = runCatching { device.address }.getOrNull() ?: return
                            discoveryMatches[address] = device
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        val targetName = discoveryTargetName
                        // Snapshot taken before stopTargetedDiscovery clears the map and target.
                        // For example, two hosts sharing the name yield a size of 2 and the
                        // ambiguity error instead of a connection.
                        val matches = discoveryMatches.values.toList()
                        stopTargetedDiscovery()
                        if (targetName != null) {
                            when {
                                matches.isEmpty() -> onError?.invoke(
                                    "未找到蓝牙主机“$targetName”，请确认主机已开启并设为可发现",
                                )
                                matches.size == 1 -> connectDevice(
                                    matches.single(),
                                    teamId,
                                    inviteCode,
                                    memberId,
                                    memberName,
                                )
                                else -> onError?.invoke(
                                    "发现 ${matches.size} 台名为“$targetName”的蓝牙设备，无法确定主机；请让主机修改蓝牙名称后重新开启",
                                )
                            }
                        }
                    }
                }
            }
        }
        discoveryReceiver = receiver
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            filter,
            ContextCompat.RECEIVER_EXPORTED,
        )
        // If startDiscovery returns false or throws, the receiver is unregistered again and an
        // error reported.
        val started = runCatching { localAdapter.startDiscovery() }.getOrDefault(false)
        if (!started) {
            stopTargetedDiscovery()
            onError?.invoke("无法开始查找指定蓝牙主机")
        }
    }

    private fun connectDevice(
        device: BluetoothDevice,
        teamId: String,
        inviteCode: String,
        memberId: String,
        memberName: String,
    ) {
        // Runs off the caller's thread because connect() blocks; discovery is cancelled first.
        executor.execute {
            val result = runCatching {
                adapter?.cancelDiscovery()
                val clientSocket = device.createRfcommSocketToServiceRecord(SERVICE_UUID)
                // On a failed connect the new socket is closed, then the failure is rethrown so
                // the outer result fails.
                runCatching { clientSocket.connect() }.onFailure { runCatching { clientSocket.close() } }.getOrThrow()
                attach(clientSocket, teamId, inviteCode, memberId, memberName)
            }
            result.onFailure { error ->
                runCatching { socket?.close() }
                onError?.invoke(error.message?.takeIf(String::isNotBlank) ?: "蓝牙连接失败")
                // onDisconnected fires only when no socket is current after the failure.
                if (socket == null) onDisconnected?.invoke()
            }
        }
    }

    /**
     * Each message becomes one line ending in a newline, matching the peer's readLine. With no
     * writer the message is dropped, and write errors are swallowed.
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
     * Clearing socket before the server socket means the read loop that ends because of close
     * skips onDisconnected.
     */
    fun close() {
        stopTargetedDiscovery()
        closeConnectionOnly()
        runCatching { serverSocket?.close() }
        serverSocket = null
    }

    private fun attach(
        connected: BluetoothSocket,
        teamId: String,
        inviteCode: String,
        memberId: String,
        memberName: String,
    ) {
        // The old socket is returned so it can be closed outside the lock.
        val oldSocket = synchronized(writeLock) {
            val old = socket
            socket = connected
            writer = BufferedWriter(
                OutputStreamWriter(connected.outputStream, Charsets.UTF_8),
            )
            old
        }
        // Closing the replaced socket ends its read loop, which then finds itself no longer
        // current and exits without reporting a disconnect.
        if (oldSocket != null && oldSocket !== connected) {
            runCatching { oldSocket.close() }
        }
        // hello is queued on outgoing before onConnected runs, so it precedes anything the
        // callback sends.
        send(
            JSONObject()
                .put("type", "hello")
                .put("teamId", teamId)
                .put("inviteCode", inviteCode)
                .put("memberId", memberId)
                .put("memberName", memberName),
        )
        onConnected?.invoke()
        val reader = BufferedReader(
            InputStreamReader(connected.inputStream, Charsets.UTF_8),
        )
        try {
            while (true) {
                val line = reader.readLine() ?: break
                // A line that is not valid JSON is skipped without ending the connection.
                val message = runCatching { JSONObject(line) }.getOrNull() ?: continue
                onMessage?.invoke(message)
            }
        } catch (_: Exception) {
            // Reading stops once the socket is closed or fails.
        }
        // Only the connection that is still current tears down and reports; connections that were
        // replaced or closed through close end silently.
        if (socket === connected) {
            closeConnectionOnly()
            onDisconnected?.invoke()
        }
    }

    /**
     * A null or throwing isEnabled counts as disabled.
     */
    private fun requireEnabled(adapter: BluetoothAdapter, message: String): Boolean {
        if (runCatching { adapter.isEnabled }.getOrNull() == true) return true
        onError?.invoke(message)
        return false
    }

    /**
     * Leaves the server socket and discovery untouched, so a host keeps accepting after a client
     * drops.
     */
    private fun closeConnectionOnly() {
        val oldSocket = socket
        socket = null
        writer = null
        runCatching { oldSocket?.close() }
    }

    /**
     * Each step tolerates having nothing to stop, so it can run even when no discovery was
     * started.
     */
    private fun stopTargetedDiscovery() {
        runCatching { adapter?.cancelDiscovery() }
        discoveryReceiver?.let { receiver ->
            runCatching { appContext.unregisterReceiver(receiver) }
        }
        discoveryReceiver = null
        discoveryTargetName = null
        discoveryMatches.clear()
    }

    /**
     * From API 33 the typed getParcelableExtra overload is used; older releases fall back to the
     * deprecated untyped one.
     */
    @Suppress("DEPRECATION")
    private fun Intent.bluetoothDeviceExtra(): BluetoothDevice? =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE,
                BluetoothDevice::class.java,
            )
        } else {
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    /**
     * Needs six colon-separated hex pairs in any letter case, so "A0:b1:C2:d3:E4:f5" passes while
     * "A0B1C2D3E4F5" fails; one fixed value is also rejected.
     */
    private fun isUsableBluetoothAddress(value: String): Boolean {
        val addressPattern =
            Regex("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")
        return addressPattern.matches(value) &&
            value != "02:00:00:00:00:00"
    }

    private companion object {
        /**
         * Host and client must share this name and UUID: the server listens under this record and
         * the client connects to the same UUID.
         */
        const val SERVICE_NAME = "Chess Nearby Game"
        val SERVICE_UUID: UUID = UUID.fromString("0d7f799e-5c37-48dc-9a4f-4bf4cc1f3ff8")
    }
}
