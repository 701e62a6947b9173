// A plain stand-in for the server that ui/StockfishEngine downloads its network files from. It
// serves GET <url>/<file name> from one folder on 127.0.0.1 and a free port, with each file's
// length (the download's progress divides by it); a name the folder lacks gets 404. The files come
// from stubs/stockfish_networks.py. Tests start it in-process and point the system property
// stockfish.networks.url at it; main() does so by hand (see README.md, "Stand-ins").
package com.pellavel.chess.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class StockfishNetworkServer(private val folder: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor = Executors.newCachedThreadPool()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): StockfishNetworkServer = apply {
        server.executor = executor
        server.createContext("/", ::handle)
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val file = File(folder, exchange.requestURI.path.substringAfterLast('/'))
            if (exchange.requestMethod != "GET" || !file.isFile) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            exchange.sendResponseHeaders(200, file.length())
            file.inputStream().use { input -> input.copyTo(exchange.responseBody) }
        }
    }
}

/** Serves the folder given (target/stockfish-networks by default) until Ctrl-C. */
fun main(args: Array<String>) {
    val server = StockfishNetworkServer(File(args.firstOrNull() ?: "target/stockfish-networks")).start()
    println("Stockfish network stand-in at ${server.url}; start the app with -Dstockfish.networks.url=${server.url}")
    Thread.currentThread().join()
}
