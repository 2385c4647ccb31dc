// Stand-in for the app's server, written for testing and running the app on this machine.
// Commands for reagents, controls, QC runs, comments and report definitions.
package qcserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** The look-ups report-sp understands: sp name -> (companyID -> rows of (lkpID, lkpName)). */
fun lookups(db: Db): Map<String, (Int) -> List<Pair<Int, String>>> = mapOf(
    "sp_control" to { c -> db.controls.filter { it.controlCompanyID == c }.map { it.controlID to it.controlName } },
    "sp_reagent" to { c -> db.reagents.filter { it.reagentCompanyID == c }.map { it.reagentID to "${it.reagentName}(${it.reagentLot})" } },
    "sp_instrument" to { c -> db.instruments.filter { it.instrumentCompanyID == c }.map { it.instrumentID to it.instrumentName } },
    "sp_methode" to { c -> db.methodes.filter { it.methodeCompanyID == c }.map { it.methodeID to it.methodeName } },
    "sp_group_px" to { c -> db.groupPx.filter { it.groupCompanyID == c }.map { it.groupPxID to it.groupPxName } },
    "sp_level" to { c -> db.levels.filter { it.levelCompanyID == c }.map { it.levelID to "${it.levelName} (${db.groupPxName(it.levelGroupPxID)})" } },
    "sp_user" to { c -> db.users.filter { it.userCompanyID == c }.map { it.userID to it.userName } })

fun qcCommands(db: Db): Map<String, (Req) -> JsonElement> {
    val h = HashMap<String, (Req) -> JsonElement>()
    fun day(req: Req, key: String, label: String): String =
        Fmt.parseDay(req.str(key))?.toString() ?: throw Fail("Please fill in $label as a date (yyyy-MM-dd)")

    // ---------------- reagents ----------------
    fun reagentOf(req: Req, id: Int) = db.reagents.find { it.reagentID == id && it.reagentCompanyID == req.company }
        ?: throw Fail("Reagent not found")
    /** Checks the form and the nested level/rule lists, then writes [r] and replaces its children. */
    fun saveReagent(req: Req, r: Reagent) {
        val name = req.required("reagentName", "Reagent name")
        val lot = req.required("reagentLot", "Reagent lot")
        val expFactory = day(req, "reagentExpFactory", "Expiry Factory")
        val expOpen = day(req, "reagentExpOpen", "Expiry Open")
        val instrument = db.instruments.find { it.instrumentID == req.id("reagentInstrumentID") && it.instrumentCompanyID == req.company }
            ?: throw Fail("Please select an instrument")
        val methode = db.methodes.find { it.methodeID == req.id("reagentMethodeID") && it.methodeCompanyID == req.company }
            ?: throw Fail("Please select a methode")
        val group = db.groupPx.find { it.groupPxID == req.id("reagentGroupPxID") && it.groupCompanyID == req.company }
            ?: throw Fail("Please select a group test")
        if (db.reagents.any { it.reagentCompanyID == req.company && it.reagentID != r.reagentID &&
                it.reagentName.equals(name, true) && it.reagentLot.equals(lot, true) })
            throw Fail("Reagent '$name' lot '$lot' already exists")
        val sentLevels = nestedList(req.str("level"), "level").map { o ->
            val lvl = db.level(o.int("reagentLevelLevelID"))
            if (lvl == null || lvl.levelCompanyID != req.company) throw Fail("Unknown QC level in the reagent levels")
            if (lvl.levelGroupPxID != group.groupPxID) throw Fail("${lvl.levelName} is not a level of ${group.groupPxName}")
            ReagentLevel(o.int("reagentLevelID"), r.reagentID, lvl.levelID, o.dbl("reagentLevelBatasBawah"),
                o.dbl("reagentLevelBatasAtas"), o.dbl("reagentLevelMean"), o.dbl("reagentLevelSD"),
                o.dbl("reagentLevelZScoreBawah"), o.dbl("reagentLevelZScoreAtas"), o.dbl("reagentLevelTeA"))
        }
        if (sentLevels.map { it.reagentLevelLevelID }.toSet().size != sentLevels.size) throw Fail("A QC level is given twice")
        val sentRules = nestedList(req.str("rule"), "rule").map { o ->
            val ruleID = o.int("reagentRuleRuleID")
            if (db.rules.none { it.ruleID == ruleID }) throw Fail("Unknown QC rule")
            ReagentRule(0, r.reagentID, ruleID, o.str("reagentRuleIsActive").ifEmpty { "Y" })
        }
        if (sentRules.map { it.reagentRuleRuleID }.toSet().size != sentRules.size) throw Fail("A QC rule is given twice")
        // all checked: write
        r.reagentName = name; r.reagentLot = lot; r.reagentExpFactory = expFactory; r.reagentExpOpen = expOpen
        r.reagentInstrumentID = instrument.instrumentID; r.reagentMethodeID = methode.methodeID
        r.reagentGroupPxID = group.groupPxID; r.reagentLastUpdated = Fmt.now(); r.reagentUserID = req.user.userID
        if (r.reagentID == 0) { r.reagentID = db.nextId("reagent"); db.reagents += r }
        val oldLevels = db.reagentLevels.filter { it.reagentLevelReagentID == r.reagentID }
        db.reagentLevels.removeAll(oldLevels)
        for (s in sentLevels) {   // keep the id of a row matched by id or by QC level
            val old = oldLevels.find { it.reagentLevelID == s.reagentLevelID && s.reagentLevelID != 0 }
                ?: oldLevels.find { it.reagentLevelLevelID == s.reagentLevelLevelID }
            db.reagentLevels += s.copy(reagentLevelID = old?.reagentLevelID ?: db.nextId("reagentLevel"), reagentLevelReagentID = r.reagentID)
        }
        val oldRules = db.reagentRules.filter { it.reagentRuleReagentID == r.reagentID }
        db.reagentRules.removeAll(oldRules)
        for (s in sentRules) {
            val old = oldRules.find { it.reagentRuleRuleID == s.reagentRuleRuleID }
            db.reagentRules += s.copy(reagentRuleID = old?.reagentRuleID ?: db.nextId("reagentRule"), reagentRuleReagentID = r.reagentID)
        }
    }
    h["reagent-list"] = { req ->
        arr(db.reagents.filter { it.reagentCompanyID == req.company && (it.reagentName.has(req.query) || it.reagentLot.has(req.query)) }
            .sortedWith(compareBy({ it.reagentName.lowercase() }, { it.reagentLot })).map { db.reagentJson(it) })
    }
    h["reagent-add"] = { req ->
        val r = Reagent(reagentCompanyID = req.company)
        saveReagent(req, r)
        obj("reagentID" to r.reagentID)
    }
    h["reagent-edit"] = { req ->
        saveReagent(req, reagentOf(req, req.id("reagentID")))
        JsonObject()
    }
    h["reagent-delete"] = { req ->
        val r = reagentOf(req, req.id("reagentID"))
        if (db.controls.any { it.controlReagentID == r.reagentID }) throw Fail("${r.reagentName} is still used by controls")
        db.reagentLevels.removeAll { it.reagentLevelReagentID == r.reagentID }
        db.reagentRules.removeAll { it.reagentRuleReagentID == r.reagentID }
        db.reagents.remove(r)
        JsonObject()
    }
    h["reagent-lookup_level"] = { req ->
        val groupID = req.id("groupPxID")
        val reagentID = req.id("reagentID")
        if (groupID != 0 && db.groupPx.none { it.groupPxID == groupID && it.groupCompanyID == req.company }) throw Fail("Group test not found")
        val has = if (reagentID == 0) emptySet() else db.levelsOfReagent(reagentOf(req, reagentID).reagentID).map { it.reagentLevelLevelID }.toSet()
        arr(db.levels.filter { it.levelCompanyID == req.company && groupID != 0 && it.levelGroupPxID == groupID && it.levelName.has(req.query) }
            .sortedBy { it.levelID }.map { db.levelJson(it, it.levelID in has) })
    }
    h["reagent-lookup_rule"] = { req ->
        val reagentID = req.id("reagentID")
        val has = if (reagentID == 0) emptySet() else
            db.reagentRules.filter { it.reagentRuleReagentID == reagentOf(req, reagentID).reagentID }.map { it.reagentRuleRuleID }.toSet()
        arr(db.rules.filter { it.ruleName.has(req.query) }.map { db.ruleJson(it, it.ruleID in has) })
    }

    // ---------------- controls ----------------
    fun controlOf(req: Req, id: Int) = db.controls.find { it.controlID == id && it.controlCompanyID == req.company }
        ?: throw Fail("Control not found")
    fun fillControl(req: Req, c: Control) {
        val name = req.required("controlName", "Control name")
        val px = req.required("controlPxName", "Test name")
        val reagent = db.reagents.find { it.reagentID == req.id("controlReagentID") && it.reagentCompanyID == req.company }
            ?: throw Fail("Please select a reagent")
        if (db.controls.any { it.controlCompanyID == req.company && it.controlID != c.controlID && it.controlName.equals(name, true) })
            throw Fail("Control '$name' already exists")
        if (c.controlID != 0 && c.controlReagentID != reagent.reagentID && db.qcs.any { it.qcControlID == c.controlID })
            throw Fail("A control with QC runs keeps its reagent")
        c.controlName = name; c.controlPxName = px; c.controlReagentID = reagent.reagentID
        c.controlLastUpdated = Fmt.now(); c.controlUserID = req.user.userID
    }
    h["control-list"] = { req ->
        arr(db.controls.filter { it.controlCompanyID == req.company && (it.controlName.has(req.query) || it.controlPxName.has(req.query)) }
            .sortedBy { it.controlName.lowercase() }.map { db.controlJson(it) })
    }
    h["control-add"] = { req ->
        val c = Control(controlCompanyID = req.company)
        fillControl(req, c)
        c.controlID = db.nextId("control")
        db.controls += c
        obj("controlID" to c.controlID)
    }
    h["control-edit"] = { req ->
        fillControl(req, controlOf(req, req.id("controlID")))
        JsonObject()
    }
    h["control-delete"] = { req ->
        val c = controlOf(req, req.id("controlID"))
        if (db.qcs.any { it.qcControlID == c.controlID }) throw Fail("${c.controlName} still has QC runs")
        db.controls.remove(c)
        JsonObject()
    }

    // ---------------- QC runs ----------------
    fun runOf(req: Req, id: Int) = db.qc(id)?.takeIf { db.control(it.qcControlID)?.controlCompanyID == req.company }
        ?: throw Fail("QC run not found")
    /** The values sent in "level", checked against the QC levels of [control]'s reagent. */
    fun sentValues(req: Req, control: Control): List<QcLevel> {
        val allowed = db.levelsOfReagent(control.controlReagentID).map { it.reagentLevelLevelID }.toSet()
        val values = nestedList(req.str("level"), "level").map { o ->
            val levelID = o.int("qcLevelLevelID")
            if (levelID !in allowed) throw Fail("${o.str("levelName").ifEmpty { "Level $levelID" }} is not a level of this control")
            QcLevel(o.int("qcLevelID"), 0, levelID, o.dbl("qcLevelValue"))
        }
        if (values.map { it.qcLevelLevelID }.toSet().size != values.size) throw Fail("A QC level is given twice")
        return values
    }
    h["qc-list_control"] = { req ->
        arr(db.controls.filter { it.controlCompanyID == req.company && it.controlName.has(req.query) }
            .sortedBy { it.controlName.lowercase() }.map { db.controlJson(it) })
    }
    h["qc-list"] = { req ->
        val controlID = req.id("qcControlID")
        if (controlID == 0) arr(emptyList()) else arr(db.runsOfControl(controlOf(req, controlID).controlID).map { db.qcJson(it) })
    }
    h["qc-add"] = { req ->
        if (req.id("qcControlID") == 0) throw Fail("Please select Control")
        val control = controlOf(req, req.id("qcControlID"))
        val date = day(req, "qcDate", "the QC date")
        val values = sentValues(req, control)
        val q = Qc(db.nextId("qc"), control.controlID, date, req.str("qcNote"), req.user.userID, Fmt.now())
        db.qcs += q
        for (v in values) db.qcLevels += v.copy(qcLevelID = db.nextId("qcLevel"), qcLevelQcID = q.qcID)
        obj("qcID" to q.qcID)
    }
    h["qc-edit"] = { req ->
        val q = runOf(req, req.id("qcID"))
        val controlID = req.id("qcControlID")
        if (controlID != 0 && controlID != q.qcControlID) throw Fail("This QC run belongs to another control")
        val date = day(req, "qcDate", "the QC date")
        val values = sentValues(req, db.control(q.qcControlID)!!)
        val stored = db.qcLevels.filter { it.qcLevelQcID == q.qcID }
        for (v in values) if (v.qcLevelID != 0 && stored.none { it.qcLevelID == v.qcLevelID }) throw Fail("Unknown QC value ${v.qcLevelID}")
        q.qcDate = date; q.qcNote = req.str("qcNote"); q.qcUserID = req.user.userID; q.qcLastUpdated = Fmt.now()
        for (v in values) {
            val old = stored.find { it.qcLevelID == v.qcLevelID } ?: stored.find { it.qcLevelLevelID == v.qcLevelLevelID }
            if (old != null) { old.qcLevelLevelID = v.qcLevelLevelID; old.qcLevelValue = v.qcLevelValue }
            else db.qcLevels += v.copy(qcLevelID = db.nextId("qcLevel"), qcLevelQcID = q.qcID)
        }
        JsonObject()
    }
    h["qc-delete"] = { req ->
        val q = runOf(req, req.id("qcID"))
        db.qcLevels.removeAll { it.qcLevelQcID == q.qcID }
        db.comments.removeAll { it.commentQcID == q.qcID }
        db.qcs.remove(q)
        JsonObject()
    }

    // ---------------- comments ----------------
    h["comment-list"] = { req ->
        val qcID = req.id("commentQcID")
        if (qcID == 0) arr(emptyList())
        else arr(db.commentsOfRun(runOf(req, qcID).qcID).filter { it.commentNote.has(req.query) }.map { db.commentJson(it) })
    }
    h["comment-add"] = { req ->
        val q = runOf(req, req.id("commentQcID"))
        val c = Comment(0, q.qcID, req.user.userID, java.time.LocalDate.now().toString(), req.required("commentNote", "Comment"))
        c.commentID = db.nextId("comment")
        db.comments += c
        obj("commentID" to c.commentID)
    }
    h["comment-delete"] = { req ->
        val c = db.comments.find { it.commentID == req.id("commentID") }
        if (c == null || db.qc(c.commentQcID)?.let { db.control(it.qcControlID) }?.controlCompanyID != req.company)
            throw Fail("Comment not found")
        db.comments.remove(c)
        JsonObject()
    }

    // ---------------- reports ----------------
    h["report-list"] = { req ->
        arr(db.reports.filter { it.reportName.has(req.query) }.map { db.reportJson(it) })
    }
    h["report-sp"] = { req ->
        val sp = req.str("sp_name")
        if (sp.isEmpty()) throw Fail("No look-up named (sp_name is missing)")
        val rows = lookups(db)[sp] ?: throw Fail("Unknown look-up '$sp'")
        arr(rows(req.company).filter { it.second.has(req.query) }.sortedBy { it.second.lowercase() }
            .map { obj("lkpID" to it.first, "lkpName" to it.second) })
    }
    return h
}
