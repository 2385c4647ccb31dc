/*
 * Drives the Control list and edit screens of a logged-in main screen against the QcServer's
 * in-memory db. Reagents and a control are put straight into db, the screen is opened from the
 * drawer, and each step then waits on the list adapter or on a toast, because loads and saves
 * answer on IO threads. One test adds, edits and deletes, and checks both db and the reloaded
 * list. The other checks that form checks only raise an alert, and that server refusals show as
 * one toast while the form or the row stays.
 */
package id.web.aplikasi.appqc

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import id.web.aplikasi.appqc.ui.control.FrControl
import id.web.aplikasi.appqc.ui.control.FrControlEdit
import kotlinx.android.synthetic.main.control.*
import kotlinx.android.synthetic.main.control_edit.*
import kotlinx.android.synthetic.main.control_row.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import qcserver.Control as SControl
import qcserver.Qc as SQc
import qcserver.Reagent as SReagent

class ControlTest : AppTest() {

    /** Rows as "name / test / reagent". */
    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        // Joining name, test name and reagent name lets a whole list be compared with one
        // List<String> equality.
        row(list, it).run { "${control_row_fld_name.text} / ${control_row_fld_pxName.text} / ${control_row_fld_reagent.text}" }
    }

    /** Reagents Glucose (1) and Albumin (2), control Chem 1 on Glucose; opens Control from the drawer. */
    private fun openControls(main: A1Main): FrControl {
        db.reagents += SReagent(db.nextId("reagent"), 1, "Glucose", reagentLot = "G-01")
        db.reagents += SReagent(db.nextId("reagent"), 1, "Albumin", reagentLot = "A-01")
        // The 1 passed as this control's reagent points at Glucose, as the list row "Chem 1 / GLU
        // / Glucose" then shows.
        db.controls += SControl(db.nextId("control"), 1, "Chem 1", "GLU", 1, "2024-05-06 07:08:09", 1)
        val fr = open(main, R.id.nav_control) as FrControl
        // Rows are read only after the server's list has reached the adapter; before that the
        // adapter holds no rows.
        waitUntil("control list") { fr.control_list.adapter!!.itemCount == 1 }
        return fr
    }

    @Test
    fun listAddEditDelete() {
        val main = logIn()
        var fr = openControls(main)
        assertEquals(listOf("Chem 1 / GLU / Glucose"), rows(fr.control_list))
        // "Administrator" is the seeded admin's user name, the same value LoginTest reads from
        // App.USER.
        assertEquals("Last Updated on 2024-05-06 07:08:09 by Administrator", row(fr.control_list, 0).control_row_fld_lastUpdated.text.toString())

        fr.control_fab.performClick()
        idle()
        var ed = screen(main) as FrControlEdit
        ed.control_edit_name.setText("Chem 2")
        ed.control_edit_px_name.setText("ALB")
        // Item 0 turns out to be Albumin and item 1 Glucose, so the drop-down lists the reagents
        // in the reverse of their ids; its text shows the reagent lot in brackets.
        pickItem(ed.control_edit_reagent, 0)
        assertEquals("Albumin(A-01)", ed.control_edit_reagent.text.toString())
        ed.control_edit_save.performClick()
        // The toast appears only after the server has answered, so db can be read safely once it
        // shows.
        waitUntil("Control Added") { toast() == "Control Added" }
        val chem2 = db.controls.single { it.controlName == "Chem 2" }
        // A reagent id of 2 shows that the picked item was turned into Albumin's id, not into its
        // position 0.
        assertEquals(listOf("ALB", 2), listOf(chem2.controlPxName, chem2.controlReagentID))
        fr = screen(main) as FrControl
        // Leaving the form puts a new list fragment in the frame, so the fragment is fetched again
        // before its rows are read.
        waitUntil("list shows Chem 2") { rows(fr.control_list) == listOf("Chem 1 / GLU / Glucose", "Chem 2 / ALB / Albumin") }

        row(fr.control_list, 1).control_row_footer_edit.performClick()
        idle()
        ed = screen(main) as FrControlEdit
        // The edit form fills the reagent field with the reagent name alone, without the lot that
        // a pick adds.
        assertEquals(listOf("Chem 2", "ALB", "Albumin"), listOf(ed.control_edit_name, ed.control_edit_px_name, ed.control_edit_reagent).map { it.text.toString() })
        ed.control_edit_px_name.setText("GLU")
        pickItem(ed.control_edit_reagent, 1)
        ed.control_edit_save.performClick()
        waitUntil("Control Updated") { toast() == "Control Updated" }
        // chem2 was read from db before the edit, so this expects the server to change that db
        // entry rather than replace it.
        assertEquals(listOf("GLU", 1), listOf(chem2.controlPxName, chem2.controlReagentID))
        fr = screen(main) as FrControl
        waitUntil("list shows the change") { rows(fr.control_list) == listOf("Chem 1 / GLU / Glucose", "Chem 2 / GLU / Glucose") }

        row(fr.control_list, 0).control_row_footer_delete.performClick()
        idle()
        // A delete first asks for confirmation, naming the control.
        assertEquals("Delete Chem 1?", dialog().findViewById<TextView>(R.id.alert_ok_cancel_message).text.toString())
        press(R.id.alert_ok_cancel_ok)
        waitUntil("Control deleted") { toast() == "Control deleted" }
        assertEquals(listOf("Chem 2"), db.controls.map { it.controlName })
        waitUntil("list without Chem 1") { fr.control_list.adapter!!.itemCount == 1 && rows(fr.control_list) == listOf("Chem 2 / GLU / Glucose") }
    }

    @Test
    fun checksSendNothingAndRefusalsShow() {
        val main = logIn()
        val fr = openControls(main)
        fr.control_fab.performClick()
        idle()
        val ed = screen(main) as FrControlEdit
        // The form is saved empty; it checks name, test name and reagent in that order and stops
        // at the first one missing, so filling one field at a time walks through the three
        // messages.
        ed.control_edit_save.performClick()
        idle()
        assertEquals("Please fill control Name", okAlertText())
        ed.control_edit_name.setText("chem 1")
        ed.control_edit_save.performClick()
        idle()
        assertEquals("Please fill Test Name", okAlertText())
        ed.control_edit_px_name.setText("GLU")
        ed.control_edit_save.performClick()
        idle()
        assertEquals("Please select reagent", okAlertText())

        // "chem 1" differs from the seeded "Chem 1" only in case, so the server's duplicate check
        // ignores case.
        pickItem(ed.control_edit_reagent, 1)
        ed.control_edit_save.performClick()
        waitUntil("duplicate refused") { toast() != null }
        assertEquals("Error : Control 'chem 1' already exists", toast())
        // A count of 1 shows that the refusal raised a single toast and that the three alerts
        // before it raised none.
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(screen(main) === ed)
        assertEquals(1, db.controls.size)

        // a control with QC runs: Cancel keeps it, OK is refused
        main.onBackPressed()
        idle()
        val list = (screen(main) as FrControl).control_list
        // The QC run is added after the list has loaded; the refusal below comes from the server's
        // check at delete time, not from the list.
        db.qcs += SQc(db.nextId("qc"), 1, "2024-05-07")
        row(list, 0).control_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_cancel)
        row(list, 0).control_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_ok)
        // Waiting on the count rather than on toast text tells a new toast apart from the
        // duplicate refusal still shown as the latest.
        waitUntil("in use refused") { ShadowToast.shownToastCount() == 2 }
        assertEquals("Error : Chem 1 still has QC runs", toast())
        assertEquals(1, db.controls.size)
    }
}
