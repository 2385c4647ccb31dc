// Stand-in for the app's server, written for testing and running the app on this machine.
//
// One endpoint, everything under /android/:
//  * POST, form body (application/x-www-form-urlencoded, UTF-8), dispatched on the "cmd" field;
//    reply {"status":"OK"|"ERR","message":"...","data":...} as application/json, HTTP 200.
//    List commands answer an array; every other command an object ({} or {"<entity>ID": newId}).
//  * GET report/qc_report.php?control=..&month=.. and GET <reportUrl>?name=value.. answer a PDF.
// Data lives in memory (see Db); one lock serialises all requests.
//
// Decisions on the points the app leaves open:
//  1. Login is looked up in every company; logins are unique across companies (case-insensitive).
//  2. Each login issues a fresh random token stored on the user (userToken, userIsLogin "Y"), so a
//     new login ends the user's previous session. is_login echoes the same token; logout clears it
//     and answers OK also for an unknown token.
//  3. Every other command needs a logged-in token ("Session expired, please login again") and the
//     companyID of that user's company; all reads and writes stay within that company.
//  4. Users: userPassword and userToken are always "" in user rows (login/is_login carry the own
//     token). user-add/user-edit store userPassword (md5 hex) when non-empty; a user added without
//     one has no password and cannot log in until a password is set with user-edit.
//  5. user-lookup_parent: users of the company whose userLevelID is smaller (ranks higher) than the
//     given level, without the edited user and those under him; [] for level 0. Saving checks the
//     same rule, refuses a user as his own (indirect) parent. user-delete refuses oneself and a user
//     who is still parent of others. user-edit_profile only for the token's own user.
//  6. Names are required; duplicates refused (case-insensitive) per company: group px name, methode
//     name, level name within a group px, instrument name + S/N, reagent name + lot, control name.
//  7. Deletes are refused while in use: group px (levels, reagents), instrument and methode
//     (reagents), level (reagent levels, QC values), reagent (controls), control (QC runs).
//     Deleting a reagent removes its levels/rules; deleting a QC run its values and comments.
//     A reagent-delete for an id already deleted answers ERR "Reagent not found".
//  8. Unknown ids (also 0) answer ERR, except list filters by parent: qc-list with qcControlID 0,
//     comment-list with commentQcID 0 and reagent-lookup_level with groupPxID 0 answer [].
//  9. reagent-add/edit: levels must belong to the reagent's group px; edit replaces the level and
//     rule sets by the lists sent (rows kept by id or by level/rule, others removed). A control with
//     QC runs keeps its reagent; a level in use keeps its group px.
// 10. qc-add/edit: qcDate must be a date; values only for QC levels of the control's reagent;
//     edit updates by qcLevelID (insert when 0, or update the run's value of that level); values not
//     sent are kept. Runs are listed newest first, comments oldest first; any user of the company
//     may delete any comment. Dates accepted as yyyy-MM-dd or "dd MMM yyyy" and stored yyyy-MM-dd.
// 11. Lists are sorted by name; query = case-insensitive substring (users: name or login;
//     instruments: name or S/N; reagents: name or lot; control-list: name or test name).
// 12. PDFs carry no session, so they read all companies. Unknown control or unreadable month still
//     gives a PDF saying so. Months/dates are read in English (plus Indonesian abbreviations).
// 13. report-sp knows sp_control, sp_reagent ("name(lot)"), sp_instrument, sp_methode, sp_group_px,
//     sp_level ("name (group)") and sp_user; anything else (or no sp_name) answers ERR.
// 14. Computed texts: lastEntry "Last entry: <qcDate> by <user>", lastComment "Last comment: <note>
//     (<user>, <date>)", Qc comments "1 comment: <note>" / "<n> comments, latest: <note>"; a comment
//     is dated on the day it is added.
// 15. The server binds to 127.0.0.1 unless another address is given (QcServer(port, host)).
package qcserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom

/** The form of one request and the logged-in user it came from. */
class Req(val form: Map<String, String>, val user: User) {
    val company get() = user.userCompanyID
    val query get() = str("query")
    fun str(key: String) = form[key]?.trim() ?: ""
    fun id(key: String): Int = str(key).let { if (it.isEmpty()) 0 else it.toIntOrNull() ?: throw Fail("'$key' must be a whole number") }
    fun required(key: String, label: String) = str(key).ifEmpty { throw Fail("$label is required") }
}

class QcServer(port: Int = 0, private val host: String = "127.0.0.1") {
    val db = Db()
    private val lock = Any()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val handlers = masterCommands(db) + qcCommands(db)
    private val pdf = Reports(db)
    private var server: HttpServer? = null
    private var wantedPort = port

    /** The bound port (after start). */
    val port: Int get() = server?.address?.port ?: wantedPort

    fun start(): QcServer {
        val s = HttpServer.create(InetSocketAddress(host, wantedPort), 0)
        // "/android" too: Fuel 2 drops the base path's trailing "/" when it resolves the Api classes' path "".
        s.createContext("/android") { ex -> handle(ex) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            when (ex.requestMethod.uppercase()) {
                "POST" -> {
                    val form = parseForm(String(ex.requestBody.readBytes(), Charsets.UTF_8))
                    val reply = synchronized(lock) { gson.toJson(dispatch(form)) }
                    send(ex, 200, "application/json", reply.toByteArray(Charsets.UTF_8))
                }
                "GET", "HEAD" -> {
                    val path = ex.requestURI.path.removePrefix("/android/")
                    val query = parseForm(ex.requestURI.rawQuery ?: "")
                    val body = synchronized(lock) { pdf.render(path, query) }
                    if (body == null) send(ex, 404, "text/plain", "Not found: ${ex.requestURI.path}".toByteArray())
                    else send(ex, 200, "application/pdf", body)
                }
                else -> send(ex, 405, "text/plain", "Method not allowed".toByteArray())
            }
        } catch (e: Exception) {
            try { send(ex, 500, "text/plain", e.toString().toByteArray()) } catch (ignored: Exception) { }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod.equals("HEAD", true)) ex.sendResponseHeaders(code, -1)
        else { ex.sendResponseHeaders(code, body.size.toLong()); ex.responseBody.write(body) }
    }

    private fun parseForm(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        val v = if ('=' in it) it.substringAfter('=') else ""
        decode(k) to decode(v)
    }

    private fun decode(s: String) = try { URLDecoder.decode(s, "UTF-8") } catch (e: IllegalArgumentException) { s }

    private fun dispatch(form: Map<String, String>): JsonObject = try {
        val cmd = form["cmd"] ?: ""
        val data: JsonElement = when (cmd) {
            "system-login" -> login(form)
            "system-is_login" -> sessionReply(userOfToken(form["token"] ?: ""))
            "system-logout" -> {
                db.users.filter { it.userToken != "" && it.userToken == form["token"] }
                    .forEach { it.userToken = ""; it.userIsLogin = "N" }
                JsonObject()
            }
            else -> {
                val handler = handlers[cmd] ?: throw Fail(if (cmd == "") "No command given" else "Unknown command '$cmd'")
                handler(Req(form, authorise(form)))
            }
        }
        obj("status" to "OK", "message" to "", "data" to data)
    } catch (f: Fail) {
        obj("status" to "ERR", "message" to (f.message ?: "Error"))
    } catch (e: Exception) {
        obj("status" to "ERR", "message" to "Server error: $e")
    }

    private fun login(form: Map<String, String>): JsonObject {
        val login = form["login"]?.trim() ?: ""
        val password = form["password"]?.trim()?.lowercase() ?: ""
        if (login.isEmpty() || password.isEmpty()) throw Fail("Please enter login and password")
        val u = db.users.find { it.userLogin.equals(login, true) && it.userPassword != "" && it.userPassword == password }
            ?: throw Fail("Wrong login or password")
        u.userToken = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        u.userIsLogin = "Y"
        return sessionReply(u)
    }

    private fun userOfToken(token: String) =
        db.users.find { token != "" && it.userToken == token && it.userIsLogin == "Y" }
            ?: throw Fail("Session expired, please login again")

    private fun sessionReply(u: User): JsonObject {
        val company = db.companies.find { it.companyID == u.userCompanyID } ?: throw Fail("The user's company is gone")
        return obj("user" to db.userJson(u, withToken = true), "company" to db.companyJson(company))
    }

    private fun authorise(form: Map<String, String>): User {
        val u = userOfToken(form["token"] ?: "")
        if (form["companyID"]?.trim() != u.userCompanyID.toString()) throw Fail("Wrong company for this session")
        return u
    }
}
