// Stand-in for the app's server, written for testing and running the app on this machine.
// Usage: QcServerMainKt [port, default 8080] [bind address, default 127.0.0.1; 0.0.0.0 for a phone]
package qcserver

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val host = args.getOrNull(1) ?: "127.0.0.1"
    val server = QcServer(port, host).start()
    println("http://127.0.0.1:${server.port}/android/")
    println("(stand-in QC server; first login: admin / admin123)")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
