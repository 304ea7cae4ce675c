// Starts the stand-ins on their own, for a run by hand: the portal (stubs/PortalStub.kt) and the
// list server (stubs/ListServer.kt), on the ports given as arguments (default 8080 and 8081).
package stubs

fun main(args: Array<String>) {
    val portal = PortalStub(args.getOrNull(0)?.toInt() ?: 8080).start()
    val lists = ListServer(args.getOrNull(1)?.toInt() ?: 8081).start()
    println("portal: ${portal.url}  (website side under ${portal.url}/site/)")
    println("lists:  ${lists.url}  (Xtream ${lists.username}/${lists.password}, M3U ${lists.m3uUrl()})")
    Thread.currentThread().join()
}
