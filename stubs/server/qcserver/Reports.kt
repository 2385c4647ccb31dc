// Stand-in for the app's server, written for testing and running the app on this machine.
// The PDFs behind the QC chart URL and the report URLs: plain text lines listing stored data,
// written as a hand-made PDF 1.4 (Helvetica, A4 pages, exact xref offsets).
package qcserver

import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlin.math.sqrt

object Pdf {
    private const val LINES_PER_PAGE = 62
    private const val WIDTH = 100
    private val CP1252 = charset("windows-1252")

    /** Text of a PDF string literal: escapes, non-ASCII as octal WinAnsi bytes. */
    private fun literal(s: String) = buildString {
        for (b in s.toByteArray(CP1252)) {
            val c = b.toInt() and 0xff
            when {
                c == '('.code || c == ')'.code || c == '\\'.code -> append('\\').append(c.toChar())
                c in 32..126 -> append(c.toChar())
                else -> append("\\%03o".format(c))
            }
        }
    }

    private fun wrap(line: String): List<String> {
        if (line.length <= WIDTH) return listOf(line)
        val cut = line.lastIndexOf(' ', WIDTH).takeIf { it > WIDTH / 2 } ?: WIDTH
        return listOf(line.substring(0, cut)) + wrap("      " + line.substring(cut).trimStart())
    }

    fun build(lines: List<String>): ByteArray {
        val pages = lines.flatMap { wrap(it) }.chunked(LINES_PER_PAGE).ifEmpty { listOf(listOf("")) }
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun write(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        fun add(body: String) { offsets += out.size(); write("${offsets.size} 0 obj\n$body\nendobj\n") }
        write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n")
        add("<< /Type /Catalog /Pages 2 0 R >>")
        add("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>")
        add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        pages.forEachIndexed { i, page ->
            add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>")
            val text = StringBuilder("BT /F1 9 Tf 12.5 TL 36 800 Td\n")
            for (l in page) text.append("(").append(literal(l)).append(") Tj T*\n")
            text.append("ET\nBT /F1 8 Tf 36 24 Td (").append(literal("Page ${i + 1} of ${pages.size}")).append(") Tj ET")
            add("<< /Length ${text.length} >>\nstream\n$text\nendstream")
        }
        val xref = out.size()
        write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        for (o in offsets) write("%010d 00000 n \n".format(o))
        write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }
}

/** Builds the PDF for a path below /android/, or null when nothing lives there. */
class Reports(private val db: Db) {
    fun render(path: String, p: Map<String, String>): ByteArray? {
        if (path == Db.URL_QC_CHART) return Pdf.build(listOf("QC Chart", "") + qcMonth(p["control"] ?: "", p["month"] ?: ""))
        val report = db.reports.find { it.reportUrl == path } ?: return null
        val lines = mutableListOf(report.reportName, report.reportNote, "Printed ${Fmt.now()}", "", "Parameters:")
        for ((name, value) in p) if (name != "ts") {
            val def = report.param.find { it.name == name }
            val shown = if (def != null && def.sp != "" && value != "") "$value = ${lookupName(def.sp, value)}" else value
            lines += "  ${def?.hint ?: name} ($name): ${shown.ifEmpty { "(empty)" }}"
        }
        lines += ""
        val missing = report.param.filter { it.optional == "N" && (p[it.name] ?: "").isBlank() }
        if (missing.isNotEmpty()) return Pdf.build(lines + "Missing required parameter(s): ${missing.joinToString { it.hint }}")
        lines += when (report.reportUrl) {
            Db.URL_QC_RUNS -> qcMonth(p["control"] ?: "", p["month"] ?: "")
            Db.URL_REAGENTS -> reagentRows(p)
            Db.URL_COMMENTS -> commentRows(p)
            Db.URL_CONTROLS -> controlRows(p)
            else -> listOf("This report has no rows.")
        }
        return Pdf.build(lines)
    }

    private fun lookupName(sp: String, id: String): String {
        val rows = lookups(db)[sp] ?: return "?"
        return db.companies.flatMap { rows(it.companyID) }.find { it.first.toString() == id.trim() }?.second ?: "(not found)"
    }

    private fun idParam(p: Map<String, String>, name: String) = p[name]?.trim()?.toIntOrNull() ?: 0

    /** Targets and runs of one control in one month (QC chart and "QC Runs of a Control"). */
    private fun qcMonth(controlText: String, monthText: String): List<String> {
        val control = controlText.trim().toIntOrNull()?.let { db.control(it) }
            ?: return listOf("Control '$controlText' not found.")
        val month = Fmt.parseMonth(monthText)
        val r = db.reagent(control.controlReagentID)
        val targets = db.levelsOfReagent(control.controlReagentID)
        val lines = mutableListOf("Control: ${control.controlName}    Test: ${control.controlPxName}")
        lines += if (r == null) "Reagent: (none)" else "Reagent: ${r.reagentName}    Lot: ${r.reagentLot}    Methode: ${db.methodeName(r.reagentMethodeID)}" +
            "    Instrument: ${db.instrumentName(r.reagentInstrumentID)}    Group test: ${db.groupPxName(r.reagentGroupPxID)}"
        lines += "Rules: " + db.reagentRules.filter { it.reagentRuleReagentID == control.controlReagentID }
            .joinToString { db.ruleName(it.reagentRuleRuleID) }.ifEmpty { "(none)" }
        if (month == null) return lines + "Month '$monthText' not understood (expected e.g. Jan 2020)."
        lines += listOf("Month: ${Fmt.monthText(month)}", "", "Targets (reagent levels):")
        for (t in targets) lines += "  ${db.levelName(t.reagentLevelLevelID)}: mean ${Fmt.num(t.reagentLevelMean)}, SD ${Fmt.num(t.reagentLevelSD)}, " +
            "limits ${Fmt.num(t.reagentLevelBatasBawah)} .. ${Fmt.num(t.reagentLevelBatasAtas)}, " +
            "z ${Fmt.num(t.reagentLevelZScoreBawah)} .. ${Fmt.num(t.reagentLevelZScoreAtas)}, TeA ${Fmt.num(t.reagentLevelTeA)}"
        if (targets.isEmpty()) lines += "  (no levels configured)"
        val runs = db.runsOfControl(control.controlID).filter { it.qcDate.startsWith(month.toString()) }.reversed()
        lines += listOf("", "Runs (* = outside the limits):")
        for (q in runs) {
            val values = db.valuesOfRun(q.qcID).joinToString("   ") { v ->
                val t = targets.find { it.reagentLevelLevelID == v.qcLevelLevelID }
                val z = if (t != null && t.reagentLevelSD > 0) " (z ${Fmt.num((v.qcLevelValue - t.reagentLevelMean) / t.reagentLevelSD)})" else ""
                val out = t != null && (t.reagentLevelBatasBawah != 0.0 || t.reagentLevelBatasAtas != 0.0) &&
                    (v.qcLevelValue < t.reagentLevelBatasBawah || v.qcLevelValue > t.reagentLevelBatasAtas)
                "${db.levelName(v.qcLevelLevelID)} = ${Fmt.num(v.qcLevelValue)}$z${if (out) " *" else ""}"
            }
            lines += "  ${q.qcDate}   ${values.ifEmpty { "(no values)" }}   by ${db.userName(q.qcUserID)}" +
                if (q.qcNote != "") "   Note: ${q.qcNote}" else ""
            for (c in db.commentsOfRun(q.qcID)) lines += "      comment ${c.commentDate} ${db.userName(c.commentUserID)}: ${c.commentNote}"
        }
        if (runs.isEmpty()) lines += "  (no runs in this month)"
        lines += listOf("", "Month summary per level:")
        for (t in targets) {
            val v = runs.flatMap { db.valuesOfRun(it.qcID) }.filter { it.qcLevelLevelID == t.reagentLevelLevelID }.map { it.qcLevelValue }
            val mean = if (v.isEmpty()) 0.0 else v.average()
            val sd = if (v.size < 2) 0.0 else sqrt(v.sumOf { (it - mean) * (it - mean) } / (v.size - 1))
            lines += "  ${db.levelName(t.reagentLevelLevelID)}: n = ${v.size}, mean ${Fmt.num(mean)}, SD ${Fmt.num(sd)}"
        }
        return lines
    }

    private fun reagentRows(p: Map<String, String>): List<String> {
        val before: LocalDate? = Fmt.parseDay(p["expiredBefore"] ?: "")
        val rows = db.reagents.filter { r ->
            (idParam(p, "groupPx") == 0 || r.reagentGroupPxID == idParam(p, "groupPx")) &&
                (idParam(p, "instrument") == 0 || r.reagentInstrumentID == idParam(p, "instrument")) &&
                (idParam(p, "methode") == 0 || r.reagentMethodeID == idParam(p, "methode")) &&
                r.reagentName.has(p["name"]?.trim() ?: "") &&
                (before == null || r.reagentExpFactory <= before.toString())
        }.sortedBy { it.reagentName.lowercase() }
        val lines = mutableListOf<String>()
        for (r in rows) {
            lines += "${r.reagentName} (lot ${r.reagentLot})   ${db.methodeName(r.reagentMethodeID)} / ${db.instrumentName(r.reagentInstrumentID)}" +
                " / ${db.groupPxName(r.reagentGroupPxID)}   expiry factory ${r.reagentExpFactory}, open ${r.reagentExpOpen}"
            for (t in db.levelsOfReagent(r.reagentID)) lines += "    ${db.levelName(t.reagentLevelLevelID)}: mean ${Fmt.num(t.reagentLevelMean)}, " +
                "SD ${Fmt.num(t.reagentLevelSD)}, limits ${Fmt.num(t.reagentLevelBatasBawah)} .. ${Fmt.num(t.reagentLevelBatasAtas)}"
        }
        return lines + "${rows.size} reagent(s)."
    }

    private fun commentRows(p: Map<String, String>): List<String> {
        val from = Fmt.parseDay(p["dateFrom"] ?: "")?.toString() ?: ""
        val to = Fmt.parseDay(p["dateTo"] ?: "")?.toString() ?: "9999-12-31"
        val rows = db.comments.filter {
            it.commentDate.take(10) in from..to && (idParam(p, "user") == 0 || it.commentUserID == idParam(p, "user")) &&
                it.commentNote.has(p["text"]?.trim() ?: "")
        }.sortedBy { it.commentID }
        return rows.map { c ->
            val q = db.qc(c.commentQcID)
            "${c.commentDate}   ${db.userName(c.commentUserID)}   control ${q?.let { db.control(it.qcControlID)?.controlName } ?: ""}" +
                ", run ${q?.qcDate ?: ""}:  ${c.commentNote}"
        } + "${rows.size} comment(s)."
    }

    private fun controlRows(p: Map<String, String>): List<String> {
        val rows = db.controls.filter { c ->
            (idParam(p, "reagent") == 0 || c.controlReagentID == idParam(p, "reagent")) &&
                (idParam(p, "level") == 0 || db.levelsOfReagent(c.controlReagentID).any { it.reagentLevelLevelID == idParam(p, "level") })
        }.sortedBy { it.controlName.lowercase() }
        return rows.map { c ->
            "${c.controlName}   test ${c.controlPxName}   reagent ${db.reagentName(c.controlReagentID)}   levels " +
                db.levelsOfReagent(c.controlReagentID).joinToString { db.levelName(it.reagentLevelLevelID) } +
                "   runs ${db.qcs.count { it.qcControlID == c.controlID }}"
        } + "${rows.size} control(s)."
    }
}
