// Stand-in for the app's server, written for testing and running the app on this machine.
// In-memory tables. Field names follow the JSON names the app reads and sends; fields the app
// never sees (owning company, last updater id, picture) are named in the same style.
package qcserver

import java.security.MessageDigest
import java.time.LocalDate
import java.time.YearMonth

data class Company(var companyID: Int = 0, var companyName: String = "", var companyHost: String = "",
                   var companyExpiredDate: String = "", var companyNote: String = "")

data class UserLevel(var userLevelID: Int = 0, var userLevelCode: String = "", var userLevelName: String = "")

/** userPassword is md5 hex ("" = no password yet, login refused); userPicture is the decoded JPEG. */
@Suppress("ArrayInDataClass")
data class User(var userID: Int = 0, var userCompanyID: Int = 0, var userName: String = "", var userLogin: String = "",
           var userPassword: String = "", var userUserLevelID: Int = 0, var userParentID: Int = 0,
           var userToken: String = "", var userIsLogin: String = "N", var userLastUpdated: String = "",
           var userLastUpdateUserID: Int = 0, var userPicture: ByteArray = ByteArray(0))

data class GroupPx(var groupPxID: Int = 0, var groupCompanyID: Int = 0, var groupPxName: String = "",
                   var groupPxLastUpdated: String = "", var groupPxUserID: Int = 0)

data class Instrument(var instrumentID: Int = 0, var instrumentCompanyID: Int = 0, var instrumentName: String = "",
                      var instrumentSN: String = "", var instrumentCatalogNo: String = "",
                      var instrumentLastUpdated: String = "", var instrumentUserID: Int = 0)

data class Methode(var methodeID: Int = 0, var methodeCompanyID: Int = 0, var methodeName: String = "",
                   var methodeLastUpdated: String = "", var methodeUserID: Int = 0)

data class Level(var levelID: Int = 0, var levelCompanyID: Int = 0, var levelGroupPxID: Int = 0, var levelName: String = "",
                 var levelShortName: String = "", var levelLastUpdated: String = "", var levelUserID: Int = 0)

data class Rule(var ruleID: Int = 0, var ruleName: String = "")

data class Reagent(var reagentID: Int = 0, var reagentCompanyID: Int = 0, var reagentName: String = "",
                   var reagentMethodeID: Int = 0, var reagentInstrumentID: Int = 0, var reagentGroupPxID: Int = 0,
                   var reagentLot: String = "", var reagentExpFactory: String = "", var reagentExpOpen: String = "",
                   var reagentLastUpdated: String = "", var reagentUserID: Int = 0)

data class ReagentLevel(var reagentLevelID: Int = 0, var reagentLevelReagentID: Int = 0, var reagentLevelLevelID: Int = 0,
                        var reagentLevelBatasBawah: Double = 0.0, var reagentLevelBatasAtas: Double = 0.0,
                        var reagentLevelMean: Double = 0.0, var reagentLevelSD: Double = 0.0,
                        var reagentLevelZScoreBawah: Double = 0.0, var reagentLevelZScoreAtas: Double = 0.0,
                        var reagentLevelTeA: Double = 0.0)

data class ReagentRule(var reagentRuleID: Int = 0, var reagentRuleReagentID: Int = 0, var reagentRuleRuleID: Int = 0,
                       var reagentRuleIsActive: String = "Y")

data class Control(var controlID: Int = 0, var controlCompanyID: Int = 0, var controlName: String = "",
                   var controlPxName: String = "", var controlReagentID: Int = 0,
                   var controlLastUpdated: String = "", var controlUserID: Int = 0)

/** One QC run; qcUserID is the user who entered or last edited it. */
data class Qc(var qcID: Int = 0, var qcControlID: Int = 0, var qcDate: String = "", var qcNote: String = "",
              var qcUserID: Int = 0, var qcLastUpdated: String = "")

data class QcLevel(var qcLevelID: Int = 0, var qcLevelQcID: Int = 0, var qcLevelLevelID: Int = 0, var qcLevelValue: Double = 0.0)

data class Comment(var commentID: Int = 0, var commentQcID: Int = 0, var commentUserID: Int = 0,
                   var commentDate: String = "", var commentNote: String = "")

data class ReportParam(var name: String = "", var code: String = "", var hint: String = "", var initial: String = "",
                       var sp: String = "", var optional: String = "Y")

data class Report(var reportID: Int = 0, var reportName: String = "", var reportNote: String = "", var reportUrl: String = "",
                  var param: MutableList<ReportParam> = mutableListOf())

class Db {
    val companies = mutableListOf<Company>()
    val userLevels = mutableListOf<UserLevel>()
    val users = mutableListOf<User>()
    val groupPx = mutableListOf<GroupPx>()
    val instruments = mutableListOf<Instrument>()
    val methodes = mutableListOf<Methode>()
    val levels = mutableListOf<Level>()
    val rules = mutableListOf<Rule>()
    val reagents = mutableListOf<Reagent>()
    val reagentLevels = mutableListOf<ReagentLevel>()
    val reagentRules = mutableListOf<ReagentRule>()
    val controls = mutableListOf<Control>()
    val qcs = mutableListOf<Qc>()
    val qcLevels = mutableListOf<QcLevel>()
    val comments = mutableListOf<Comment>()
    val reports = mutableListOf<Report>()

    private val seq = HashMap<String, Int>()

    /** Ids are never reused, also after deletes. */
    fun nextId(table: String): Int = (seq[table] ?: 0).plus(1).also { seq[table] = it }

    init {
        companies += Company(nextId("company"), "Demo Laboratory", "127.0.0.1", "2099-12-31", "Seeded by the stand-in server")
        userLevels += UserLevel(nextId("userLevel"), "ADM", "Administrator")
        userLevels += UserLevel(nextId("userLevel"), "SPV", "Supervisor")
        userLevels += UserLevel(nextId("userLevel"), "ANL", "Analyst")
        users += User(nextId("user"), 1, "Administrator", "admin", md5("admin123"), 1, 0,
            userLastUpdated = Fmt.now(), userLastUpdateUserID = 1)
        for (name in listOf("1-2s", "1-3s", "2-2s", "R-4s", "4-1s", "10x")) rules += Rule(nextId("rule"), name)
        val today = Fmt.dayText(LocalDate.now())
        val month = Fmt.monthText(YearMonth.now())
        reports += Report(nextId("report"), "QC Runs of a Control", "All QC runs of one control in one month, with level values",
            URL_QC_RUNS, mutableListOf(
                ReportParam("control", "ac", "Control", "", "sp_control", "N"),
                ReportParam("month", "month", "Month", month, "", "N")))
        reports += Report(nextId("report"), "Reagent List", "Reagents with their QC level targets, filtered by group, instrument, methode, name and expiry",
            URL_REAGENTS, mutableListOf(
                ReportParam("groupPx", "lookup", "Group Test", "", "sp_group_px"),
                ReportParam("instrument", "lookup", "Instrument", "", "sp_instrument"),
                ReportParam("methode", "lookup", "Methode", "", "sp_methode"),
                ReportParam("name", "txt", "Reagent name contains"),
                ReportParam("expiredBefore", "date", "Factory expiry on or before", today)))
        reports += Report(nextId("report"), "Comment Report", "QC comments written between two dates",
            URL_COMMENTS, mutableListOf(
                ReportParam("dateFrom", "date", "From date", today, "", "N"),
                ReportParam("dateTo", "date", "To date", today, "", "N"),
                ReportParam("user", "ac", "Written by", "", "sp_user"),
                ReportParam("text", "txt", "Comment contains")))
        reports += Report(nextId("report"), "Control List", "Controls with their reagent and QC levels",
            URL_CONTROLS, mutableListOf(
                ReportParam("reagent", "lookup", "Reagent", "", "sp_reagent"),
                ReportParam("level", "lookup", "QC level", "", "sp_level")))
    }

    companion object {
        const val URL_QC_CHART = "report/qc_report.php"
        const val URL_QC_RUNS = "report/qc_run_report.php"
        const val URL_REAGENTS = "report/reagent_report.php"
        const val URL_COMMENTS = "report/comment_report.php"
        const val URL_CONTROLS = "report/control_report.php"

        fun md5(s: String): String =
            MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    // ---- look-ups used by the commands, the JSON views and the PDFs ----
    fun user(id: Int) = users.find { it.userID == id }
    fun userName(id: Int) = user(id)?.userName ?: ""
    fun level(id: Int) = levels.find { it.levelID == id }
    fun reagent(id: Int) = reagents.find { it.reagentID == id }
    fun control(id: Int) = controls.find { it.controlID == id }
    fun qc(id: Int) = qcs.find { it.qcID == id }
    fun groupPxName(id: Int) = groupPx.find { it.groupPxID == id }?.groupPxName ?: ""
    fun instrumentName(id: Int) = instruments.find { it.instrumentID == id }?.instrumentName ?: ""
    fun methodeName(id: Int) = methodes.find { it.methodeID == id }?.methodeName ?: ""
    fun levelName(id: Int) = level(id)?.levelName ?: ""
    fun ruleName(id: Int) = rules.find { it.ruleID == id }?.ruleName ?: ""
    fun reagentName(id: Int) = reagent(id)?.reagentName ?: ""

    /** Reagent levels of a reagent in a stable order (by QC level id). */
    fun levelsOfReagent(reagentID: Int) =
        reagentLevels.filter { it.reagentLevelReagentID == reagentID }.sortedBy { it.reagentLevelLevelID }

    /** QC runs of a control, newest first. */
    fun runsOfControl(controlID: Int) =
        qcs.filter { it.qcControlID == controlID }.sortedWith(compareByDescending<Qc> { it.qcDate }.thenByDescending { it.qcID })

    fun valuesOfRun(qcID: Int) =
        qcLevels.filter { it.qcLevelQcID == qcID }.sortedBy { it.qcLevelLevelID }

    fun commentsOfRun(qcID: Int) = comments.filter { it.commentQcID == qcID }.sortedBy { it.commentID }
}
