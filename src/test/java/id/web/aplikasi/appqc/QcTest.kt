/*
 * Covers the QC screens: the control list, a control's runs, adding and editing a run with one
 * value per level, deleting a run, a run's comments, and the monthly chart that opens a PDF.
 * seedQc, pickMonth and fetchPdf are internal file-level helpers, so other tests in the package
 * can use them too. The class helpers openQc, openRuns and newRun reach a screen through the same
 * steps every test needs. Data flows from the records seedQc puts in db, through the app's
 * requests, into rows and forms, and saved changes are read back from db. Asynchronous steps are
 * awaited by toast or adapter count.
 */
package id.web.aplikasi.appqc

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import id.web.aplikasi.appqc.model.Control
import id.web.aplikasi.appqc.ui.qc.FrQc
import id.web.aplikasi.appqc.ui.qc.FrQcChart
import id.web.aplikasi.appqc.ui.qc.FrQcComment
import id.web.aplikasi.appqc.ui.qc.FrQcEdit
import id.web.aplikasi.appqc.ui.qc.FrQcValue
import kotlinx.android.synthetic.main.qc.*
import kotlinx.android.synthetic.main.qc_chart.*
import kotlinx.android.synthetic.main.qc_comment.*
import kotlinx.android.synthetic.main.qc_comment_row.view.*
import kotlinx.android.synthetic.main.qc_control_row.view.*
import kotlinx.android.synthetic.main.qc_edit.*
import kotlinx.android.synthetic.main.qc_edit_row.view.*
import kotlinx.android.synthetic.main.qc_value.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import qcserver.Db
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import qcserver.Comment as SComment
import qcserver.Control as SControl
import qcserver.GroupPx as SGroupPx
import qcserver.Instrument as SInstrument
import qcserver.Level as SLevel
import qcserver.Methode as SMethode
import qcserver.Qc as SQc
import qcserver.QcLevel as SQcLevel
import qcserver.Reagent as SReagent
import qcserver.ReagentLevel as SReagentLevel

/** Masters of other screens (group px Chemistry with levels Normal and High, reagent, control 1) and run 1 with a comment. */
internal fun seedQc(db: Db) {
    // Each record takes its id from db.nextId for its own kind.
    val g = SGroupPx(db.nextId("groupPx"), 1, "Chemistry")
    val normal = SLevel(db.nextId("level"), 1, g.groupPxID, "Normal")
    val high = SLevel(db.nextId("level"), 1, g.groupPxID, "High")
    // The reagent reserves fresh methode and instrument ids, and the methode and instrument
    // records added after it reuse those ids through r.
    val r = SReagent(db.nextId("reagent"), 1, "Glucose Reagent", db.nextId("methode"), db.nextId("instrument"), g.groupPxID,
        "LOT1", "2030-01-01", "2029-06-01")
    db.groupPx += g; db.levels += listOf(normal, high); db.reagents += r
    db.methodes += SMethode(r.reagentMethodeID, 1, "GOD-PAP")
    db.instruments += SInstrument(r.reagentInstrumentID, 1, "Analyzer A")
    // The Normal level's settings are such that a value of 100.0 is charted with z 0.00, as the
    // chart test expects.
    db.reagentLevels += SReagentLevel(db.nextId("reagentLevel"), r.reagentID, normal.levelID, 90.0, 110.0, 100.0, 5.0)
    db.reagentLevels += SReagentLevel(db.nextId("reagentLevel"), r.reagentID, high.levelID, 270.0, 330.0, 300.0, 15.0)
    db.controls += SControl(db.nextId("control"), 1, "Glucose Ctrl", "Glucose", r.reagentID)
    // Adds one run with its date and note, then one value per level (Normal 100.0, High 310.0) and
    // a comment dated the next day. The control list and the runs screen display these.
    db.qcs += SQc(db.nextId("qc"), 1, "2025-03-05", "first run", 1)
    db.qcLevels += SQcLevel(db.nextId("qcLevel"), 1, normal.levelID, 100.0)
    db.qcLevels += SQcLevel(db.nextId("qcLevel"), 1, high.levelID, 310.0)
    db.comments += SComment(db.nextId("comment"), 1, 1, "2025-03-06", "checked")
}

/** Sets the month picker (the latest dialog: month, then year) and presses OK. */
internal fun pickMonth(month: Int, year: Int) {
    // Collects NumberPickers depth-first in child order, so the first one found is the month and
    // the second the year, as the dialog lays them out.
    fun pickers(v: View): List<NumberPicker> =
        if (v is NumberPicker) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { pickers(v.getChildAt(it)) } else emptyList()
    val dlg = ShadowDialog.getLatestDialog() as AlertDialog
    // The destructuring needs at least two pickers; any further pickers are ignored.
    val (m, y) = pickers(dlg.window!!.decorView)
    // The month value is zero-based here: pickMonth(2, 2025) yields "Mar 2025".
    m.value = month
    y.value = year
    dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Runs the queued main-looper tasks, so the OK click's handler has updated the field before
    // the caller reads it.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The PDF view intent's URL, fetched as a viewer does (raw spaces sent as %20); gives the PDF's text, \( \) unescaped. */
internal fun fetchPdf(intent: Intent): String {
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("application/pdf", intent.type)
    // Spaces in the URL, such as in "month=Mar 2025", are sent as %20, the way a viewer would send
    // them.
    val c = URL(intent.dataString!!.replace(" ", "%20")).openConnection() as HttpURLConnection
    assertEquals("application/pdf", c.contentType)
    // ISO-8859-1 maps each byte to exactly one char, so the binary PDF survives intact and its
    // text can still be searched.
    val pdf = String(c.inputStream.readBytes(), Charsets.ISO_8859_1)
    assertTrue(pdf.startsWith("%PDF"))
    // PDF string literals escape parentheses with backslashes. Undoing that lets callers match
    // text such as "(z 0.00)".
    return pdf.replace("\\(", "(").replace("\\)", ")")
}

class QcTest : AppTest() {

    private fun openQc(main: A1Main): FrQc {
        val fr = open(main, R.id.nav_qc) as FrQc
        // The seeded db has one control, so a single row marks the load as done.
        waitUntil("control list") { fr.qc_list.adapter!!.itemCount == 1 }
        return fr
    }

    private fun openRuns(main: A1Main): FrQcEdit {
        // Opens the runs of the only control through its row's edit button, then waits until every
        // run in db is listed.
        row(openQc(main).qc_list, 0).qc_control_row_footer_edit.performClick()
        idle()
        val ed = screen(main) as FrQcEdit
        waitUntil("runs") { ed.qc_edit_list.adapter!!.itemCount == db.qcs.size }
        return ed
    }

    /** QC list FAB, then the control typed and picked from the suggestions. */
    private fun newRun(main: A1Main, pick: Boolean): FrQcEdit {
        openQc(main).qc_fab.performClick()
        idle()
        val ed = screen(main) as FrQcEdit
        if (pick) {
            // Typing "gluc" must match "Glucose Ctrl" regardless of case, and exactly one
            // suggestion has to appear before the pick.
            ed.qc_edit_control_field.setText("gluc")
            waitUntil("suggestions") { ed.qc_edit_control_field.adapter.count == 1 }
            assertEquals("Glucose Ctrl", (ed.qc_edit_control_field.adapter.getItem(0) as Control).controlName)
            // Calls the item-click listener directly for position 0 instead of tapping the
            // dropdown, passing null for the parent and view.
            ed.qc_edit_control_field.onItemClickListener.onItemClick(null, null, 0, 0)
        }
        // With pick false the form has no control, which the save check must refuse.
        return ed
    }

    @Test
    fun controlListShowsTestReagentLastEntryAndComment() {
        seedQc(db)
        val r = row(openQc(logIn()).qc_list, 0)
        assertEquals(listOf("Glucose Ctrl", "Glucose", "Glucose Reagent", "Last entry: 2025-03-05 by Administrator",
            "Last comment: checked (Administrator, 2025-03-06)"),
            listOf(r.qc_control_row_fld_name, r.qc_control_row_fld_pxName, r.qc_control_row_fld_reagent,
                r.qc_control_row_entry, r.qc_control_row_comment).map { it.text.toString() })
    }

    @Test
    fun controlRunsShowDateNoteCommentsAndValues() {
        seedQc(db)
        val ed = openRuns(logIn())
        assertEquals("Glucose Ctrl", ed.qc_edit_control_field.text.toString())
        // For an existing control the control field is disabled, so its runs stay bound to that
        // control.
        assertEquals(false, ed.qc_edit_control_field.isEnabled)
        assertEquals("Glucose Reagent", ed.qc_edit_reagent.text.toString())
        val r = row(ed.qc_edit_list, 0)
        // Dates are shown as "05 Mar 2025" though stored as 2025-03-05, values get two decimals,
        // and only two level slots are used.
        assertEquals(listOf("05 Mar 2025", "Note : first run", "1 comment: checked", "Normal", "100.00", "High", "310.00"),
            listOf(r.qc_edit_row_date_lbl, r.qc_edit_row_fld_note, r.qc_edit_row_comment, r.qc_edit_row_one_lbl_name,
                r.qc_edit_row_one_fld_name, r.qc_edit_row_two_lbl_name, r.qc_edit_row_two_fld_name).map { it.text.toString() })
        assertEquals(View.GONE, r.qc_edit_row_three_fld_name.visibility)
    }

    @Test
    fun addRunForAPickedControl() {
        seedQc(db)
        val main = logIn()
        val ed = newRun(main, pick = true)
        assertEquals("Glucose", ed.qc_edit_px_name.text.toString())
        assertEquals("Glucose Reagent", ed.qc_edit_reagent.text.toString())
        ed.qc_edit_fab.performClick()
        idle()
        val v = screen(main) as FrQcValue
        assertEquals(listOf("Normal", "High"), listOf(v.qc_value_one_label.text.toString(), v.qc_value_two_label.text.toString()))
        // Chemistry has two levels, so the third value layout is hidden.
        assertEquals(View.GONE, v.qc_value_three_layout.visibility)
        v.qc_value_date_image.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2025, 3, 7) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("07 Apr 2025", v.qc_value_date.text.toString())
        v.qc_value_note.setText("new lot")
        v.qc_value_one.setText("98.5")
        // "305" without decimals is saved as 305.0.
        v.qc_value_two.setText("305")
        v.qc_value_save.performClick()
        waitUntil("added") { toast() == "Qc Added" }
        // The new run follows the seeded run, so it has id 2 and belongs to the picked control.
        val q = db.qcs.single { it.qcID == 2 }
        assertEquals(listOf(1, "2025-04-07", "new lot"), listOf(q.qcControlID, q.qcDate, q.qcNote))
        assertEquals(listOf(98.5, 305.0), db.valuesOfRun(2).map { it.qcLevelValue })
        val back = screen(main) as FrQcEdit
        waitUntil("runs reload") { back.qc_edit_list.adapter!!.itemCount == 2 }
        // The April run is listed before the March run, so the newest date comes first.
        assertEquals("07 Apr 2025", row(back.qc_edit_list, 0).qc_edit_row_date_lbl.text.toString())
    }

    @Test
    fun addRunChecksControlDateValuesAndServerError() {
        seedQc(db)
        val main = logIn()
        val ed = newRun(main, pick = false)
        // With no control picked, the FAB shows an alert and the runs screen stays open.
        ed.qc_edit_fab.performClick()
        idle()
        assertEquals("Please select Control", okAlertText())
        assertTrue(screen(main) is FrQcEdit)
        press(R.id.alert_ok_dialog_ok)

        newRun(main, pick = true).qc_edit_fab.performClick()
        idle()
        val v = screen(main) as FrQcValue
        // The checks run in order: the empty date first, then each level value, and "abc" fails
        // the Normal value.
        v.qc_value_save.performClick()
        idle()
        assertEquals("Invalid Qc Date", okAlertText())
        press(R.id.alert_ok_dialog_ok)
        v.qc_value_date.setText("07 Apr 2025")
        v.qc_value_one.setText("abc")
        v.qc_value_save.performClick()
        idle()
        // The alert text is passed as the failure message, so a mismatch shows what the alert
        // actually said.
        assertTrue(okAlertText(), okAlertText().startsWith("Invalid Normal value"))
        press(R.id.alert_ok_dialog_ok)
        assertEquals(1, db.qcs.size)

        // With no controls left, the server answers "Control not found". The value screen stays
        // open and no run is added.
        db.controls.clear()   // gone meanwhile: the stand-in refuses
        v.qc_value_one.setText("98.5")
        v.qc_value_save.performClick()
        waitUntil("error toast") { toast() == "Error : Control not found" }
        assertEquals(1, db.qcs.size)
        assertTrue(screen(main) is FrQcValue)
    }

    @Test
    fun editRun() {
        seedQc(db)
        val main = logIn()
        row(openRuns(main).qc_edit_list, 0).qc_edit_row_footer_edit.performClick()
        idle()
        val v = screen(main) as FrQcValue
        // The form opens prefilled from run 1: the formatted date, the note, and values with two
        // decimals.
        assertEquals(listOf("05 Mar 2025", "first run", "100.00", "310.00"),
            listOf(v.qc_value_date, v.qc_value_note, v.qc_value_one, v.qc_value_two).map { it.text.toString() })
        v.qc_value_note.setText("rechecked")
        v.qc_value_two.setText("312.25")
        v.qc_value_save.performClick()
        waitUntil("updated") { toast() == "Qc Updated" }
        assertEquals("rechecked", db.qcs.single().qcNote)
        // Only the High value changed, and Normal keeps 100.0.
        assertEquals(listOf(100.0, 312.25), db.valuesOfRun(1).map { it.qcLevelValue })
        val back = screen(main) as FrQcEdit
        waitUntil("runs reload") { row(back.qc_edit_list, 0).qc_edit_row_two_fld_name.text.toString() == "312.25" }
    }

    @Test
    fun deleteRunAfterConfirm() {
        seedQc(db)
        val ed = openRuns(logIn())
        row(ed.qc_edit_list, 0).qc_edit_row_footer_delete.performClick()
        idle()
        // The confirm question uses the stored date format, not the displayed one.
        assertEquals("Confirm Delete Qc on 2025-03-05?", dialog().findViewById<TextView>(R.id.alert_ok_cancel_message).text.toString())
        // Cancel leaves the run untouched, and only the second attempt, confirmed with OK, deletes
        // it.
        press(R.id.alert_ok_cancel_cancel)
        assertEquals(1, db.qcs.size)
        row(ed.qc_edit_list, 0).qc_edit_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_ok)
        waitUntil("deleted") { toast() == "Qc Deleted" }
        // Deleting a run also removes its level values and its comments.
        assertTrue(db.qcs.isEmpty() && db.qcLevels.isEmpty() && db.comments.isEmpty())
        waitUntil("runs reload") { ed.qc_edit_list.adapter!!.itemCount == 0 }
    }

    @Test
    fun commentsOfARunListAddAndDelete() {
        seedQc(db)
        val main = logIn()
        row(openRuns(main).qc_edit_list, 0).qc_edit_row_footer_comment.performClick()
        idle()
        val fr = screen(main) as FrQcComment
        waitUntil("comments") { fr.qc_comment_list.adapter!!.itemCount == 1 }
        val r = row(fr.qc_comment_list, 0)
        assertEquals(listOf("Administrator", "checked", "06 Mar 2025"),
            listOf(r.qc_comment_row_userName, r.qc_comment_row_comment, r.qc_comment_row_date).map { it.text.toString() })

        // An empty comment is refused before any confirmation. A filled one first asks "Add
        // Comment ?" and is sent only after OK.
        fr.qc_comment_add.performClick()
        idle()
        assertEquals("Please fill comment", okAlertText())
        press(R.id.alert_ok_dialog_ok)
        fr.qc_comment_field.setText("re-run ok")
        fr.qc_comment_add.performClick()
        idle()
        assertEquals("Add Comment ?", dialog().findViewById<TextView>(R.id.alert_ok_cancel_message).text.toString())
        press(R.id.alert_ok_cancel_ok)
        waitUntil("added") { toast() == "Comment Added" }
        // After the add the text field is cleared, and the new comment belongs to run 1.
        assertEquals("", fr.qc_comment_field.text.toString())
        assertEquals(listOf(1 to "checked", 1 to "re-run ok"), db.comments.map { it.commentQcID to it.commentNote })
        waitUntil("comments reload") { fr.qc_comment_list.adapter!!.itemCount == 2 }

        // Row 0 is still "checked", the older of the two comments.
        row(fr.qc_comment_list, 0).qc_comment_row_delete.performClick()
        idle()
        assertEquals("Delete checked?", dialog().findViewById<TextView>(R.id.alert_ok_cancel_message).text.toString())
        press(R.id.alert_ok_cancel_ok)
        waitUntil("deleted") { toast() == "Comment Deleted" }
        assertEquals(listOf("re-run ok"), db.comments.map { it.commentNote })
        waitUntil("comments reload") { fr.qc_comment_list.adapter!!.itemCount == 1 }
    }

    @Test
    fun chartOpensPdfOfPickedMonthAndNeedsAMonth() {
        seedQc(db)
        val main = logIn()
        row(openQc(main).qc_list, 0).qc_control_row_footer_chart.performClick()
        idle()
        val fr = screen(main) as FrQcChart
        assertEquals(listOf("Glucose Ctrl", "Glucose Reagent", "Glucose"),
            listOf(fr.qc_control_name, fr.qc_control_reagent_name, fr.qc_control_px_name).map { it.text.toString() })
        // The month field starts with the current month in App.DF_MONTH_FROM_MY's format.
        assertEquals(App.DF_MONTH_FROM_MY.format(Date()), fr.qc_chart_month.text.toString())

        // An empty month makes reload show an alert and start no activity.
        fr.qc_chart_month.setText("")
        fr.qc_chart_reload.performClick()
        idle()
        assertEquals("Choose Qc Month.", okAlertText())
        assertNull(shadowOf(main).nextStartedActivity)
        press(R.id.alert_ok_dialog_ok)

        // The calendar image opens the month picker that pickMonth then fills in.
        fr.qc_chart_image.performClick()
        idle()
        pickMonth(2, 2025)
        assertEquals("Mar 2025", fr.qc_chart_month.text.toString())
        fr.qc_chart_reload.performClick()
        idle()
        val intent = shadowOf(main).nextStartedActivity
        // The URL carries the control id, the month text with a raw space, and a ts parameter
        // whose value is not checked.
        assertTrue(intent.dataString, intent.dataString!!.startsWith(App.BASE_URL + "report/qc_report.php?control=1&month=Mar 2025&ts="))
        val pdf = fetchPdf(intent)
        assertTrue(pdf, pdf.contains("Control: Glucose Ctrl") && pdf.contains("Month: Mar 2025"))
        // The report lists run 1 with each level's value, and Normal at 100.0 gets z 0.00.
        assertTrue(pdf, pdf.contains("2025-03-05   Normal = 100.00 (z 0.00)   High = 310.00"))
    }
}
