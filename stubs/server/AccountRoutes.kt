// Stand-in for the sign-in service that AccountSession calls (BASE_URL, /login, /session, /heartbeat,
// /stop). Sign-in services are not rebuilt, and this one is also the app's expiry check, which stays in
// force: it refuses every request with 403 and the reason "expired" (shown as account_err_expired).
// It issues no token and keeps no accounts. Tests point the app at it with xt_settings
// "account_endpoint" = <baseUrl>/app.
package standin

import com.sun.net.httpserver.HttpServer

fun HttpServer.accountRoutes() {
    createContext("/app/") { ex ->
        ex.requestBody.use { it.readBytes() }
        when (ex.requestURI.path.removePrefix("/app")) {
            "/login", "/session", "/heartbeat", "/stop" ->
                ex.reply(403, """{"reason":"expired","error":"account expired"}""")
            else -> ex.reply(404, """{"error":"not found"}""")
        }
    }
}
