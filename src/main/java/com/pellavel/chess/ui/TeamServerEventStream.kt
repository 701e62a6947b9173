/*
 * Parses a server-sent events body from an already successful connection into TeamServerEvent
 * callbacks. readEvents blocks on the calling thread until the stream ends or the read times out,
 * and close disconnects the connection.
 */
package com.pellavel.chess.ui

import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import org.json.JSONObject

internal class TeamServerEventStream(
    private val connection: HttpURLConnection
) : Closeable {
    // Reads a server-sent events stream; a blank line dispatches the buffered event.
    fun readEvents(onEvent: (TeamServerEvent) -> Unit) {
        // Closing the reader at the end closes the connection's input stream; a read timeout
        // throws out of this method.
        BufferedReader(InputStreamReader(connection.inputStream, StandardCharsets.UTF_8)).use { reader ->
            var eventId: Long? = null
            var eventType = "message"
            val payload = StringBuilder()
            while (true) {
                val line = reader.readLine() ?: break
                when {
                    line.isEmpty() -> {
                        // Payloads that are not valid JSON are silently dropped. For example,
                        // "event: move", "data: {\"data\":{\"ply\":3}}" and a blank line deliver
                        // type "move" with data {"ply":3}.
                        if (payload.isNotEmpty()) {
                            runCatching { JSONObject(payload.toString()) }
                                .onSuccess {
                                    val data = unwrapServerEventPayload(it)
                                    onEvent(TeamServerEvent(eventId, eventType, data))
                                }
                        }
                        // Id and type reset after each blank line, so they never leak into the
                        // next event.
                        eventId = null
                        eventType = "message"
                        payload.setLength(0)
                    }
                    line.startsWith(":") -> Unit
                    // A non-numeric id is stored as null.
                    line.startsWith("id:") -> eventId = line.substringAfter(':').trim().toLongOrNull()
                    line.startsWith("event:") -> eventType = line.substringAfter(':').trim().ifBlank { "message" }
                    line.startsWith("data:") -> {
                        if (payload.isNotEmpty()) payload.append('\n')
                        // Each data line is trimmed on both sides, and multiple data lines join
                        // with newlines; an event not ended by a blank line is never delivered.
                        payload.append(line.substringAfter(':').trim())
                    }
                }
            }
        }
    }

    override fun close() {
        connection.disconnect()
    }
}
