// Stand-in for the app's server, written for testing and running the app on this machine.
// Rows as the app reads them: stored fields plus the joined names the screens show.
package qcserver

import com.google.gson.JsonObject

fun Db.companyJson(c: Company) = obj("companyID" to c.companyID, "companyName" to c.companyName,
    "companyHost" to c.companyHost, "companyExpiredDate" to c.companyExpiredDate, "companyNote" to c.companyNote)

fun Db.userLevelJson(l: UserLevel) = obj("userLevelID" to l.userLevelID, "userLevelCode" to l.userLevelCode,
    "userLevelName" to l.userLevelName)

/** The password hash never leaves the server; the token only goes to its own user. */
fun Db.userJson(u: User, withToken: Boolean = false) = obj("userID" to u.userID, "userName" to u.userName,
    "userLogin" to u.userLogin, "userPassword" to "", "userUserLevelID" to u.userUserLevelID,
    "userParentID" to u.userParentID, "userToken" to if (withToken) u.userToken else "",
    "userLastUpdated" to u.userLastUpdated, "userIsLogin" to u.userIsLogin,
    "userLevelName" to (userLevels.find { it.userLevelID == u.userUserLevelID }?.userLevelName ?: ""),
    "parentName" to userName(u.userParentID), "lastUpdateUserName" to userName(u.userLastUpdateUserID))

fun Db.groupPxJson(g: GroupPx) = obj("groupPxID" to g.groupPxID, "groupPxName" to g.groupPxName,
    "userName" to userName(g.groupPxUserID), "groupCompanyID" to g.groupCompanyID, "groupPxLastUpdated" to g.groupPxLastUpdated)

fun Db.instrumentJson(i: Instrument) = obj("instrumentID" to i.instrumentID, "instrumentName" to i.instrumentName,
    "instrumentSN" to i.instrumentSN, "instrumentCatalogNo" to i.instrumentCatalogNo,
    "instrumentLastUpdated" to i.instrumentLastUpdated, "instrumentUserID" to i.instrumentUserID,
    "userName" to userName(i.instrumentUserID), "instrumentCompanyID" to i.instrumentCompanyID)

fun Db.methodeJson(m: Methode) = obj("methodeID" to m.methodeID, "methodeName" to m.methodeName,
    "methodeLastUpdated" to m.methodeLastUpdated, "userName" to userName(m.methodeUserID))

fun Db.levelJson(l: Level, checked: Boolean = false) = obj("levelID" to l.levelID, "levelName" to l.levelName,
    "levelShortName" to l.levelShortName, "userName" to userName(l.levelUserID), "levelCompanyID" to l.levelCompanyID,
    "levelLastUpdated" to l.levelLastUpdated, "levelGroupPxID" to l.levelGroupPxID,
    "curCheckBox" to if (checked) "Y" else "N", "groupPxName" to groupPxName(l.levelGroupPxID))

fun Db.ruleJson(r: Rule, checked: Boolean = false) = obj("ruleID" to r.ruleID, "ruleName" to r.ruleName,
    "curCheckBox" to if (checked) "Y" else "N")

fun Db.reagentLevelJson(r: ReagentLevel) = obj("reagentLevelID" to r.reagentLevelID,
    "reagentLevelReagentID" to r.reagentLevelReagentID, "reagentLevelLevelID" to r.reagentLevelLevelID,
    "reagentLevelBatasBawah" to r.reagentLevelBatasBawah, "reagentLevelBatasAtas" to r.reagentLevelBatasAtas,
    "reagentLevelMean" to r.reagentLevelMean, "reagentLevelSD" to r.reagentLevelSD,
    "reagentLevelZScoreBawah" to r.reagentLevelZScoreBawah, "reagentLevelZScoreAtas" to r.reagentLevelZScoreAtas,
    "curCheckBox" to "Y", "reagentLevelTeA" to r.reagentLevelTeA, "levelName" to levelName(r.reagentLevelLevelID))

fun Db.reagentRuleJson(r: ReagentRule) = obj("reagentRuleID" to r.reagentRuleID,
    "reagentRuleReagentID" to r.reagentRuleReagentID, "reagentRuleRuleID" to r.reagentRuleRuleID,
    "ruleName" to ruleName(r.reagentRuleRuleID), "reagentRuleIsActive" to r.reagentRuleIsActive)

/** Children go under the keys the app parses: "level" and "rule". */
fun Db.reagentJson(r: Reagent) = obj("reagentID" to r.reagentID, "reagentName" to r.reagentName,
    "reagentMethodeID" to r.reagentMethodeID, "methodeName" to methodeName(r.reagentMethodeID),
    "reagentInstrumentID" to r.reagentInstrumentID, "instrumentName" to instrumentName(r.reagentInstrumentID),
    "reagentLot" to r.reagentLot, "reagentExpFactory" to r.reagentExpFactory, "reagentExpOpen" to r.reagentExpOpen,
    "reagentGroupPxID" to r.reagentGroupPxID, "groupPxName" to groupPxName(r.reagentGroupPxID),
    "reagentLastUpdated" to r.reagentLastUpdated, "userName" to userName(r.reagentUserID),
    "level" to arr(levelsOfReagent(r.reagentID).map { reagentLevelJson(it) }),
    "rule" to arr(reagentRules.filter { it.reagentRuleReagentID == r.reagentID }.sortedBy { it.reagentRuleRuleID }
        .map { reagentRuleJson(it) }))

/** Control with its reagent's QC levels under "level", and the last run / last comment texts. */
fun Db.controlJson(c: Control): JsonObject {
    val runs = runsOfControl(c.controlID)
    val last = runs.firstOrNull()
    val runIds = runs.map { it.qcID }.toSet()
    val lastComment = comments.filter { it.commentQcID in runIds }.maxByOrNull { it.commentID }
    return obj("controlID" to c.controlID, "controlName" to c.controlName, "controlPxName" to c.controlPxName,
        "controlReagentID" to c.controlReagentID, "reagentName" to reagentName(c.controlReagentID),
        "userName" to userName(c.controlUserID), "controlLastUpdated" to c.controlLastUpdated,
        "lastEntry" to if (last == null) "" else "Last entry: ${last.qcDate} by ${userName(last.qcUserID)}",
        "lastComment" to if (lastComment == null) "" else
            "Last comment: ${lastComment.commentNote} (${userName(lastComment.commentUserID)}, ${lastComment.commentDate})",
        "level" to arr(levelsOfReagent(c.controlReagentID).mapNotNull { level(it.reagentLevelLevelID) }.map { levelJson(it) }))
}

fun Db.qcLevelJson(v: QcLevel) = obj("qcLevelID" to v.qcLevelID, "levelName" to levelName(v.qcLevelLevelID),
    "qcLevelLevelID" to v.qcLevelLevelID, "qcLevelValue" to v.qcLevelValue)

/** A QC run with its values under "qcLevel" and a one-line summary of its comments. */
fun Db.qcJson(q: Qc): JsonObject {
    val notes = commentsOfRun(q.qcID)
    val summary = when (notes.size) {
        0 -> ""
        1 -> "1 comment: ${notes[0].commentNote}"
        else -> "${notes.size} comments, latest: ${notes.last().commentNote}"
    }
    return obj("qcID" to q.qcID, "qcDate" to q.qcDate, "qcNote" to q.qcNote, "qcControlID" to q.qcControlID,
        "comments" to summary, "qcLevel" to arr(valuesOfRun(q.qcID).map { qcLevelJson(it) }))
}

fun Db.commentJson(c: Comment) = obj("commentID" to c.commentID, "commentDate" to c.commentDate,
    "commentNote" to c.commentNote, "userName" to userName(c.commentUserID))

fun Db.reportJson(r: Report) = obj("reportName" to r.reportName, "reportNote" to r.reportNote, "reportUrl" to r.reportUrl,
    "param" to arr(r.param.map {
        obj("name" to it.name, "code" to it.code, "hint" to it.hint, "initial" to it.initial, "sp" to it.sp,
            "value" to "", "optional" to it.optional)
    }))
