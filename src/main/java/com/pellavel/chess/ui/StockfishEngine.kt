/*
 * Runs a native Stockfish engine through JNI and makes sure its network files are present in the
 * app's files directory before the engine is created. The constructor loads the library, then
 * checks each network by SHA-256 and downloads any that fail, then creates a native handle.
 * bestMove and analyze share that handle under the instance lock, and they send a new
 * configuration only when the requested one differs from the last one applied. Each download goes
 * to a temporary sibling file, is hash-checked and then moved into place while reporting per-file
 * progress. close zeroes the handle so that later calls fail fast.
 */
package com.pellavel.chess.ui

import android.content.Context
import com.pellavel.chess.domain.StockfishConfig
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StockfishEngine(context: Context) : Closeable {
    /**
     * Zero means closed; every public method checks it before reaching native code, and close
     * resets it to zero.
     */
    private var nativeHandle: Long
    /**
     * Last configuration sent to native code. It is null until the first call, so the first
     * bestMove or analyze always configures, and equals decides when options are sent again.
     */
    private var appliedConfig: StockfishConfig? = null

    init {
        val appContext = context.applicationContext
        // The library must be loaded before any external function below is called.
        System.loadLibrary("stockfishjni")
        // Blocking file and network I/O runs on the constructing thread. A failed download or hash
        // mismatch throws out of the constructor before any native handle exists.
        downloadNetworksIfNeeded(appContext)
        // The native side receives the same directory the networks were just verified or written
        // into.
        nativeHandle = nativeCreate(appContext.filesDir.absolutePath)
        check(nativeHandle != 0L) { "Unable to initialize Stockfish" }
    }

    @Synchronized
    fun bestMove(fen: String, config: StockfishConfig = StockfishConfig.FULL_STRENGTH): String? {
        check(nativeHandle != 0L) { "Stockfish has been closed" }
        applyConfig(config)
        // A blank native result is reported as null rather than as an empty string.
        return nativeBestMove(nativeHandle, fen, config.moveTimeMs).ifBlank { null }
    }

    @Synchronized
    fun analyze(fen: String, moveTimeMs: Int = DEFAULT_ANALYSIS_TIME_MS): StockfishAnalysis {
        check(nativeHandle != 0L) { "Stockfish has been closed" }
        // Analysis always uses full strength, so alternating it with a weakened bestMove config
        // reconfigures the engine on every switch.
        applyConfig(StockfishConfig.FULL_STRENGTH)
        // The native result is pipe-separated. Missing or unparsable fields fall back to null, 0
        // and null, and a third value of 0 also becomes null, so "m|35|0" yields ("m", 35, null).
        val fields = nativeAnalyze(nativeHandle, fen, moveTimeMs).split('|')
        return StockfishAnalysis(
            fields.getOrNull(0)?.takeIf(String::isNotBlank),
            fields.getOrNull(1)?.toIntOrNull() ?: 0,
            fields.getOrNull(2)?.toIntOrNull()?.takeIf { it != 0 },
        )
    }

    @Synchronized
    override fun close() {
        // A second close finds a zero handle and does nothing.
        if (nativeHandle != 0L) {
            nativeDestroy(nativeHandle)
            nativeHandle = 0
        }
    }

    /**
     * Not synchronized itself; it relies on being called only from the synchronized bestMove and
     * analyze.
     */
    private fun applyConfig(config: StockfishConfig) {
        if (appliedConfig == config) return
        nativeConfigure(
            handle = nativeHandle,
            threads = config.threads,
            hashMb = config.hashMb,
            skillLevel = config.skillLevel,
            limitStrength = config.limitStrength,
            elo = config.elo,
        )
        // Recorded only after nativeConfigure returns, so a throwing call leaves the old value and
        // the next call retries.
        appliedConfig = config
    }

    private external fun nativeCreate(dataDirectory: String): Long

    private external fun nativeConfigure(
        handle: Long,
        threads: Int,
        hashMb: Int,
        skillLevel: Int,
        limitStrength: Boolean,
        elo: Int,
    )

    private external fun nativeBestMove(handle: Long, fen: String, moveTimeMs: Int): String

    private external fun nativeAnalyze(handle: Long, fen: String, moveTimeMs: Int): String

    private external fun nativeDestroy(handle: Long)

    companion object {
        // sha256 holds the expected lowercase hex digest, which is the format the sha256 function
        // below produces.
        private data class NetworkFile(val name: String, val sha256: String)

        data class DownloadProgress(
            val fileName: String,
            val fileIndex: Int,
            val fileCount: Int,
            val bytesDownloaded: Long,
            val totalBytes: Long,
        ) {
            /**
             * Share of the current file, clamped to 0..1. It is 0 when totalBytes is not positive,
             * as with the -1 an unknown content length gives.
             */
            val fraction: Float
                get() = if (totalBytes > 0L) (bytesDownloaded.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f

            /**
             * fileIndex is 1-based, so file 2 of 2 at half done gives (1 + 0.5) / 2 = 0.75.
             */
            val overallFraction: Float
                get() = ((fileIndex - 1) + fraction) / fileCount
        }

        // Hashes every byte of each file on every call and stops at the first missing or
        // mismatched file.
        fun networksAvailable(context: Context): Boolean {
            val appContext = context.applicationContext
            return NETWORKS.all { network ->
                val file = File(appContext.filesDir, network.name)
                file.isFile && sha256(file) == network.sha256
            }
        }

        // The blocking work runs on the IO dispatcher, and onProgress is invoked on that IO
        // thread.
        suspend fun downloadNetworks(
            context: Context,
            onProgress: (DownloadProgress) -> Unit,
        ) = withContext(Dispatchers.IO) {
            downloadNetworksIfNeeded(context.applicationContext, onProgress)
        }

        private fun downloadNetworksIfNeeded(
            context: Context,
            onProgress: (DownloadProgress) -> Unit = {},
        ) {
            for ((index, network) in NETWORKS.withIndex()) {
                val fileIndex = index + 1
                val destination = File(context.filesDir, network.name)
                // A valid file reports a complete 1 of 1 progress, so overallFraction still moves
                // past it.
                if (destination.isFile && sha256(destination) == network.sha256) {
                    onProgress(DownloadProgress(network.name, fileIndex, NETWORKS.size, 1L, 1L))
                    continue
                }
                // A stale or corrupt file is deleted before downloading, so it stays gone even if
                // the download then fails.
                if (destination.exists() && !destination.delete()) {
                    throw IOException("Unable to replace invalid Stockfish network: ${network.name}")
                }
                // The temporary file sits in the same directory, so the final move stays within
                // one file system.
                val temporary = File(context.filesDir, "${network.name}.download")
                if (temporary.exists() && !temporary.delete()) {
                    throw IOException("Unable to clear interrupted Stockfish download: ${network.name}")
                }
                try {
                    // When the system property stockfish.networks.url is set, it replaces the base
                    // URL. The file name is appended directly, so the base must end with a slash.
                    download(URL(System.getProperty("stockfish.networks.url", NETWORK_BASE_URL) + network.name), temporary) { downloaded, total ->
                        onProgress(
                            DownloadProgress(
                                fileName = network.name,
                                fileIndex = fileIndex,
                                fileCount = NETWORKS.size,
                                bytesDownloaded = downloaded,
                                totalBytes = total,
                            ),
                        )
                    }
                    // The hash is checked before the move, so the destination only ever receives
                    // verified content.
                    if (sha256(temporary) != network.sha256) {
                        throw IOException("Stockfish network checksum mismatch: ${network.name}")
                    }
                    replaceAtomically(temporary, destination)
                } finally {
                    // After a successful move the temporary file is already gone. On failure this
                    // removes partial data while the exception still propagates.
                    if (temporary.exists()) temporary.delete()
                }
            }
        }

        private fun download(url: URL, target: File, onProgress: (Long, Long) -> Unit) {
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = true
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.requestMethod = "GET"
                connection.connect()
                // A non-2xx status throws before the target file is opened, so no file is created.
                if (connection.responseCode !in 200..299) {
                    throw IOException("Stockfish download failed with HTTP ${connection.responseCode}")
                }
                // This is -1 when the server sends no length, which DownloadProgress.fraction
                // treats as 0.
                val totalBytes = connection.contentLengthLong
                connection.inputStream.use { input ->
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(COPY_BUFFER_SIZE)
                        var downloaded = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Called once per read, with at most COPY_BUFFER_SIZE new bytes each
                            // time.
                            onProgress(downloaded, totalBytes)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        }

        private fun replaceAtomically(source: File, target: File) {
            try {
                // With ATOMIC_MOVE, readers see either the old file or the complete new one. Where
                // that is unsupported, a plain replacing move is used instead.
                Files.move(
                    source.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }

        private fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(COPY_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
            return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
        }

        const val NETWORK_BASE_URL = "https://tests.stockfishchess.org/api/nn/"
        // Both timeouts are in milliseconds.
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000
        const val COPY_BUFFER_SIZE = 64 * 1024
        const val DEFAULT_MOVE_TIME_MS = 1_000
        const val DEFAULT_ANALYSIS_TIME_MS = 350
        // Files are checked and fetched in this order, and fileIndex and fileCount in progress
        // reports come from it.
        private val NETWORKS = listOf(
            NetworkFile(
                name = "nn-1c0000000000.nnue",
                sha256 = "1c0000000000a67d629999d932d0c373f7450ce43cd12d0562868f4eaf9ae2ad",
            ),
            NetworkFile(
                name = "nn-37f18f62d772.nnue",
                sha256 = "37f18f62d772f3107e1d6aaca3898c130c3c86f2ab63e6555fbbca20635a899d",
            ),
        )
    }
}
