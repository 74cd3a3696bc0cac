// Stand-in for the OSS service, which can't be had here: a small server on loopback that stores each PUT
// object's bytes as <folder>/<bucket>/<key> and answers GET with them, 404 for an object it lacks. It takes
// path-style requests (http://127.0.0.1:PORT/<bucket>/<key>), as the OSS SDK sends them to an IP endpoint,
// and checks no signature.
package oss

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object OssServer {
    /** Port 0 takes a free one; the started server's address tells which. */
    fun start(port: Int, folder: File): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path)
            // Only PUT and GET are served; OSS also answers HEAD, DELETE and other requests, which
            // get 404 here.
            when {
                exchange.requestMethod == "PUT" -> {
                    file.parentFile.mkdirs()
                    file.writeBytes(exchange.requestBody.readBytes())
                    exchange.sendResponseHeaders(200, -1)
                }
                exchange.requestMethod == "GET" && file.isFile -> {
                    val bytes = file.readBytes()
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                }
                else -> exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        return server
    }
}

/** Arguments: the port (8090 if none) and the folder (target/oss if none). */
fun main(args: Array<String>) {
    val server = OssServer.start(args.getOrElse(0) { "8090" }.toInt(), File(args.getOrElse(1) { "target/oss" }))
    println("OSS stand-in listening on http://127.0.0.1:${server.address.port}")
}
