// Stand-in for the app's server, written for testing and running the app on this machine.
// Commands for users, group px, instruments, methodes and QC levels.
package qcserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Base64

private val MD5_HEX = Regex("[0-9a-fA-F]{32}")

private fun md5Field(req: Req, key: String): String {
    val p = req.str(key)
    if (p.isNotEmpty() && !MD5_HEX.matches(p)) throw Fail("Password must arrive as an md5 hex string")
    return p.lowercase()
}

fun masterCommands(db: Db): Map<String, (Req) -> JsonElement> {
    val h = HashMap<String, (Req) -> JsonElement>()

    // ---------------- users ----------------
    fun userOf(req: Req, id: Int) = db.users.find { it.userID == id && it.userCompanyID == req.company }
        ?: throw Fail("User not found")
    fun ancestors(u: User): List<Int> {
        val seen = mutableListOf<Int>()
        var p = db.user(u.userParentID)
        while (p != null && p.userID !in seen) { seen += p.userID; p = db.user(p.userParentID) }
        return seen
    }
    fun loginTaken(login: String, exceptID: Int) = db.users.any { it.userLogin.equals(login, true) && it.userID != exceptID }
    /** Shared checks of user-add / user-edit; all checks run before [u] is changed. */
    fun fillUser(req: Req, u: User) {
        val name = req.required("userName", "Name")
        val login = req.required("userLogin", "Login")
        if (loginTaken(login, u.userID)) throw Fail("Login '$login' is already used")
        val levelID = req.id("userUserLevelID")
        db.userLevels.find { it.userLevelID == levelID } ?: throw Fail("Please select a valid user level")
        val parentID = req.id("userParentID")
        if (parentID != 0) {
            val parent = userOf(req, parentID)
            if (parent.userID == u.userID || u.userID in ancestors(parent)) throw Fail("A user cannot be under himself")
            if (parent.userUserLevelID >= levelID) throw Fail("The parent must rank above the user's level")
        }
        val password = md5Field(req, "userPassword")
        u.userName = name; u.userLogin = login; u.userUserLevelID = levelID; u.userParentID = parentID
        if (password.isNotEmpty()) u.userPassword = password
        u.userLastUpdated = Fmt.now(); u.userLastUpdateUserID = req.user.userID
    }
    h["user-list"] = { req ->
        arr(db.users.filter { it.userCompanyID == req.company && (it.userName.has(req.query) || it.userLogin.has(req.query)) }
            .sortedBy { it.userName.lowercase() }.map { db.userJson(it) })
    }
    h["user-lookup_level"] = { req ->
        arr(db.userLevels.filter { it.userLevelName.has(req.query) || it.userLevelCode.has(req.query) }.map { db.userLevelJson(it) })
    }
    h["user-lookup_parent"] = { req ->
        val level = req.id("userUserLevelID")
        val self = req.id("userID")
        if (level != 0 && db.userLevels.none { it.userLevelID == level }) throw Fail("Unknown user level")
        arr(db.users.filter {
            it.userCompanyID == req.company && it.userUserLevelID < level && it.userID != self && self !in ancestors(it)
        }.sortedBy { it.userName.lowercase() }.map { db.userJson(it) })
    }
    h["user-add"] = { req ->
        val u = User(userCompanyID = req.company)
        fillUser(req, u)
        u.userID = db.nextId("user")
        db.users += u
        obj("userID" to u.userID)
    }
    h["user-edit"] = { req ->
        fillUser(req, userOf(req, req.id("userID")))
        JsonObject()
    }
    h["user-delete"] = { req ->
        val u = userOf(req, req.id("userID"))
        if (u.userID == req.user.userID) throw Fail("You cannot delete yourself")
        if (db.users.any { it.userParentID == u.userID }) throw Fail("${u.userName} is still the parent of other users")
        db.users.remove(u)
        JsonObject()
    }
    h["user-edit_profile"] = { req ->
        val u = req.user
        if (req.id("userID") != u.userID) throw Fail("You can only edit your own profile")
        val name = req.required("userName", "Name")
        val login = req.required("userLogin", "Login")
        if (loginTaken(login, u.userID)) throw Fail("Login '$login' is already used")
        val password = md5Field(req, "password")
        val picture = req.str("picture")
        val bytes = if (picture.isEmpty()) null else try {
            Base64.getMimeDecoder().decode(picture)
        } catch (e: IllegalArgumentException) {
            throw Fail("The picture is not valid Base64")
        }
        u.userName = name; u.userLogin = login
        if (password.isNotEmpty()) u.userPassword = password
        if (bytes != null) u.userPicture = bytes
        u.userLastUpdated = Fmt.now(); u.userLastUpdateUserID = u.userID
        JsonObject()
    }

    // ---------------- group px ----------------
    fun groupOf(req: Req, id: Int) = db.groupPx.find { it.groupPxID == id && it.groupCompanyID == req.company }
        ?: throw Fail("Group test not found")
    fun groupName(req: Req, exceptID: Int): String {
        val name = req.required("groupPxName", "Group test name")
        if (db.groupPx.any { it.groupCompanyID == req.company && it.groupPxID != exceptID && it.groupPxName.equals(name, true) })
            throw Fail("Group test '$name' already exists")
        return name
    }
    h["group_px-list"] = { req ->
        arr(db.groupPx.filter { it.groupCompanyID == req.company && it.groupPxName.has(req.query) }
            .sortedBy { it.groupPxName.lowercase() }.map { db.groupPxJson(it) })
    }
    h["reagent-lookup_group_px"] = h.getValue("group_px-list")
    h["group_px-add"] = { req ->
        val g = GroupPx(0, req.company, groupName(req, 0), Fmt.now(), req.user.userID)
        g.groupPxID = db.nextId("groupPx")
        db.groupPx += g
        obj("groupPxID" to g.groupPxID)
    }
    h["group_px-edit"] = { req ->
        val g = groupOf(req, req.id("groupPxID"))
        g.groupPxName = groupName(req, g.groupPxID)
        g.groupPxLastUpdated = Fmt.now(); g.groupPxUserID = req.user.userID
        JsonObject()
    }
    h["group_px-delete"] = { req ->
        val g = groupOf(req, req.id("groupPxID"))
        if (db.levels.any { it.levelGroupPxID == g.groupPxID }) throw Fail("${g.groupPxName} still has QC levels")
        if (db.reagents.any { it.reagentGroupPxID == g.groupPxID }) throw Fail("${g.groupPxName} is still used by reagents")
        db.groupPx.remove(g)
        JsonObject()
    }

    // ---------------- instruments ----------------
    fun instrumentOf(req: Req, id: Int) = db.instruments.find { it.instrumentID == id && it.instrumentCompanyID == req.company }
        ?: throw Fail("Instrument not found")
    fun fillInstrument(req: Req, i: Instrument) {
        val name = req.required("instrumentName", "Instrument name")
        val sn = req.str("instrumentSN")
        if (db.instruments.any { it.instrumentCompanyID == req.company && it.instrumentID != i.instrumentID &&
                it.instrumentName.equals(name, true) && it.instrumentSN.equals(sn, true) })
            throw Fail("Instrument '$name' with S/N '$sn' already exists")
        i.instrumentName = name; i.instrumentSN = sn; i.instrumentCatalogNo = req.str("instrumentCatalogNo")
        i.instrumentLastUpdated = Fmt.now(); i.instrumentUserID = req.user.userID
    }
    h["instrument-list"] = { req ->
        arr(db.instruments.filter { it.instrumentCompanyID == req.company && (it.instrumentName.has(req.query) || it.instrumentSN.has(req.query)) }
            .sortedBy { it.instrumentName.lowercase() }.map { db.instrumentJson(it) })
    }
    h["reagent-lookup_instrument"] = h.getValue("instrument-list")
    h["instrument-add"] = { req ->
        val i = Instrument(instrumentCompanyID = req.company)
        fillInstrument(req, i)
        i.instrumentID = db.nextId("instrument")
        db.instruments += i
        obj("instrumentID" to i.instrumentID)
    }
    h["instrument-edit"] = { req ->
        fillInstrument(req, instrumentOf(req, req.id("instrumentID")))
        JsonObject()
    }
    h["instrument-delete"] = { req ->
        val i = instrumentOf(req, req.id("instrumentID"))
        if (db.reagents.any { it.reagentInstrumentID == i.instrumentID }) throw Fail("${i.instrumentName} is still used by reagents")
        db.instruments.remove(i)
        JsonObject()
    }

    // ---------------- methodes ----------------
    fun methodeOf(req: Req, id: Int) = db.methodes.find { it.methodeID == id && it.methodeCompanyID == req.company }
        ?: throw Fail("Methode not found")
    fun methodeName(req: Req, exceptID: Int): String {
        val name = req.required("methodeName", "Methode name")
        if (db.methodes.any { it.methodeCompanyID == req.company && it.methodeID != exceptID && it.methodeName.equals(name, true) })
            throw Fail("Methode '$name' already exists")
        return name
    }
    h["methode-list"] = { req ->
        arr(db.methodes.filter { it.methodeCompanyID == req.company && it.methodeName.has(req.query) }
            .sortedBy { it.methodeName.lowercase() }.map { db.methodeJson(it) })
    }
    h["reagent-lookup_methode"] = h.getValue("methode-list")
    h["methode-add"] = { req ->
        val m = Methode(0, req.company, methodeName(req, 0), Fmt.now(), req.user.userID)
        m.methodeID = db.nextId("methode")
        db.methodes += m
        obj("methodeID" to m.methodeID)
    }
    h["methode-edit"] = { req ->
        val m = methodeOf(req, req.id("methodeID"))
        m.methodeName = methodeName(req, m.methodeID)
        m.methodeLastUpdated = Fmt.now(); m.methodeUserID = req.user.userID
        JsonObject()
    }
    h["methode-delete"] = { req ->
        val m = methodeOf(req, req.id("methodeID"))
        if (db.reagents.any { it.reagentMethodeID == m.methodeID }) throw Fail("${m.methodeName} is still used by reagents")
        db.methodes.remove(m)
        JsonObject()
    }

    // ---------------- QC levels ----------------
    fun levelOf(req: Req, id: Int) = db.levels.find { it.levelID == id && it.levelCompanyID == req.company }
        ?: throw Fail("QC level not found")
    fun levelUsed(id: Int) = db.reagentLevels.any { it.reagentLevelLevelID == id } || db.qcLevels.any { it.qcLevelLevelID == id }
    fun fillLevel(req: Req, l: Level) {
        val name = req.required("levelName", "Level name")
        val group = groupOf(req, req.id("levelGroupPxID").also { if (it == 0) throw Fail("Please select a group test") })
        if (db.levels.any { it.levelCompanyID == req.company && it.levelID != l.levelID && it.levelGroupPxID == group.groupPxID &&
                it.levelName.equals(name, true) })
            throw Fail("Level '$name' already exists in ${group.groupPxName}")
        if (l.levelID != 0 && l.levelGroupPxID != group.groupPxID && levelUsed(l.levelID))
            throw Fail("The group test of a level in use cannot be changed")
        l.levelName = name; l.levelGroupPxID = group.groupPxID; l.levelShortName = req.str("levelShortName")
        l.levelLastUpdated = Fmt.now(); l.levelUserID = req.user.userID
    }
    h["level-list"] = { req ->
        arr(db.levels.filter { it.levelCompanyID == req.company && it.levelName.has(req.query) }
            .sortedWith(compareBy({ db.groupPxName(it.levelGroupPxID).lowercase() }, { it.levelName.lowercase() }))
            .map { db.levelJson(it) })
    }
    h["level-add"] = { req ->
        val l = Level(levelCompanyID = req.company)
        fillLevel(req, l)
        l.levelID = db.nextId("level")
        db.levels += l
        obj("levelID" to l.levelID)
    }
    h["level-edit"] = { req ->
        fillLevel(req, levelOf(req, req.id("levelID")))
        JsonObject()
    }
    h["level-delete"] = { req ->
        val l = levelOf(req, req.id("levelID"))
        if (levelUsed(l.levelID)) throw Fail("${l.levelName} is still used by reagents or QC runs")
        db.levels.remove(l)
        JsonObject()
    }
    return h
}
