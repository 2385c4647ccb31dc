/*
 * Exercises the reagent list and editor. The tests cover a full add with the date picker,
 * look-ups, levels and rules, and an edit that changes and drops some of these. They also cover a
 * delete, the editor's ordered form checks, refusals from the server, and the cancel paths.
 * openReagents seeds the look-up data and the Albumin reagent in db, then opens the list. fields
 * and values pair a level row's seven inputs with the seven numbers of a stored reagent level, so
 * screen and db can be compared position by position. levelBox and ruleBox reach the level and
 * rule check boxes by position.
 */
package id.web.aplikasi.appqc

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import id.web.aplikasi.appqc.ui.reagent.FrReagent
import id.web.aplikasi.appqc.ui.reagent.FrReagentEdit
import kotlinx.android.synthetic.main.reagent.*
import kotlinx.android.synthetic.main.reagent_edit.*
import kotlinx.android.synthetic.main.reagent_edit_level_choice_row.view.*
import kotlinx.android.synthetic.main.reagent_edit_level_row.view.*
import kotlinx.android.synthetic.main.reagent_edit_rule_choice_row.view.*
import kotlinx.android.synthetic.main.reagent_row.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import qcserver.Control as SControl
import qcserver.GroupPx as SGroupPx
import qcserver.Instrument as SInstrument
import qcserver.Level as SLevel
import qcserver.Methode as SMethode
import qcserver.Reagent as SReagent
import qcserver.ReagentLevel as SReagentLevel

class ReagentTest : AppTest() {

    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { row(list, it).reagent_row_fld_name.text.toString() }

    /** The seven value fields of a level row, in the order of [values]. */
    private fun fields(v: View) = v.run { listOf(reagent_edit_level_row_atas, reagent_edit_level_row_bawah, reagent_edit_level_row_sd,
        reagent_edit_level_row_mean, reagent_edit_level_row_zcore_bawah, reagent_edit_level_row_zcore_atas, reagent_edit_level_row_tea) }

    /**
     * Must keep the same order as fields, because index i of one is compared with index i of the
     * other.
     */
    private fun values(l: SReagentLevel) = l.run { listOf(reagentLevelBatasAtas, reagentLevelBatasBawah, reagentLevelSD,
        reagentLevelMean, reagentLevelZScoreBawah, reagentLevelZScoreAtas, reagentLevelTeA) }

    private fun levelBox(ed: FrReagentEdit, pos: Int) = row(ed.reagent_edit_level_choice, pos).reagent_edit_level_choice_cb

    private fun ruleBox(ed: FrReagentEdit, pos: Int) = row(ed.reagent_edit_rule_choice_list, pos).reagent_edit_rule_choice_cb

    /**
     * Instruments Analyzer A and B, methode Enzymatic, groups Chemistry (levels Normal, High), Empty (none) and
     * Urine (one level), reagent Albumin; opens Reagent from the drawer.
     */
    private fun openReagents(main: A1Main): FrReagent {
        db.instruments += SInstrument(db.nextId("instrument"), 1, "Analyzer A")
        db.instruments += SInstrument(db.nextId("instrument"), 1, "Analyzer B")
        db.methodes += SMethode(db.nextId("methode"), 1, "Enzymatic")
        for (g in listOf("Chemistry", "Empty", "Urine")) db.groupPx += SGroupPx(db.nextId("groupPx"), 1, g)
        // Levels name their group by id: Normal and High go to Chemistry, Negative to Urine, and
        // Empty gets none.
        db.levels += listOf(SLevel(db.nextId("level"), 1, 1, "Normal"), SLevel(db.nextId("level"), 1, 1, "High"), SLevel(db.nextId("level"), 1, 3, "Negative"))
        // Albumin's look-up ids point to Analyzer A, Enzymatic and Chemistry, as the first row
        // check confirms.
        db.reagents += SReagent(db.nextId("reagent"), 1, "Albumin", 1, 1, 1, "A-01", "2027-01-31", "2026-12-01", "2024-05-06 07:08:09", 1)
        val fr = open(main, R.id.nav_reagent) as FrReagent
        waitUntil("reagent list") { fr.reagent_list.adapter!!.itemCount == 1 }
        return fr
    }

    @Test
    fun listAddEditDelete() {
        val main = logIn()
        var fr = openReagents(main)
        assertEquals(listOf("Albumin", "Enzymatic", "Analyzer A", "Chemistry", "2027-01-31", "2026-12-01", "A-01", "last updated by Administrator at 2024-05-06 07:08:09"),
            row(fr.reagent_list, 0).run { listOf(reagent_row_fld_name, reagent_row_fld_methode, reagent_row_fld_instrument, reagent_row_fld_group_px,
                reagent_row_fld_exp_factory, reagent_row_fld_exp_open, reagent_row_fld_lot, reagent_row_fld_lastUpdated).map { it.text.toString() } })

        // add: factory expiry by the date picker, open expiry typed, look-ups, both levels with their values, two rules
        fr.reagent_fab.performClick()
        idle()
        var ed = screen(main) as FrReagentEdit
        ed.reagent_edit_reagent_name.setText("Glucose")
        ed.reagent_edit_reagent_lot.setText("G-01")
        ed.reagent_edit_reagent_exp_factory_image.performClick()
        idle()
        (dialog() as DatePickerDialog).apply { updateDate(2027, 0, 31); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        assertEquals("31 Jan 2027", ed.reagent_edit_reagent_exp_factory.text.toString())
        ed.reagent_edit_reagent_exp_open.setText("15 Mar 2027")
        // Position 0 in each spinner is Analyzer A, Enzymatic and Chemistry. Picking the group
        // loads its levels into the choice list.
        pickItem(ed.reagent_edit_reagent_instrument, 0)
        pickItem(ed.reagent_edit_reagent_methode, 0)
        pickItem(ed.reagent_edit_reagent_group_px, 0)
        waitUntil("levels of Chemistry") { ed.reagent_edit_level_choice.adapter!!.itemCount == 2 }
        assertEquals(listOf("Normal", "High"), (0..1).map { levelBox(ed, it).text.toString() })
        levelBox(ed, 0).performClick()
        levelBox(ed, 1).performClick()
        // Field i of level row pos gets i + 10 × pos plus .5, so Normal gets 0.5 to 6.5 and High
        // 10.5 to 16.5, as checked below through values.
        for (pos in 0..1) fields(row(ed.reagent_edit_level_list, pos)).forEachIndexed { i, f -> f.setText("${i + 10 * pos}.5") }
        // Rule boxes 0 and 2 are stored as rule ids 1 and 3, so the rule id is the box position
        // plus one.
        ruleBox(ed, 0).performClick()
        ruleBox(ed, 2).performClick()
        ed.reagent_edit_save.performClick()
        waitUntil("Reagent Saved") { toast() == "Reagent Saved" }
        val glu = db.reagents.single { it.reagentName == "Glucose" }
        // The typed "15 Mar 2027" is stored as 2027-03-15.
        assertEquals(listOf("G-01", "2027-01-31", "2027-03-15", 1, 1, 1),
            glu.run { listOf(reagentLot, reagentExpFactory, reagentExpOpen, reagentInstrumentID, reagentMethodeID, reagentGroupPxID) })
        assertEquals(listOf(1 to (0..6).map { it + 0.5 }, 2 to (0..6).map { it + 10.5 }),
            db.levelsOfReagent(glu.reagentID).map { it.reagentLevelLevelID to values(it) })
        assertEquals(listOf(1, 3), db.reagentRules.filter { it.reagentRuleReagentID == glu.reagentID }.map { it.reagentRuleRuleID }.sorted())
        fr = screen(main) as FrReagent
        waitUntil("list shows Glucose") { names(fr.reagent_list) == listOf("Albumin", "Glucose") }

        // edit: the form shows all of it again; change lot, instrument, a value of High, drop Normal and a rule, add a rule
        ShadowToast.reset()
        row(fr.reagent_list, 1).reagent_row_footer_edit.performClick()
        idle()
        ed = screen(main) as FrReagentEdit
        // On edit the group is shown read-only, and the group spinner is made invisible.
        waitUntil("levels and group shown") { ed.reagent_edit_level_list.adapter!!.itemCount == 2 && ed.reagent_edit_reagent_group_px_ro.visibility == View.VISIBLE }
        assertEquals(listOf("Glucose", "G-01", "31 Jan 2027", "15 Mar 2027", "Analyzer A", "Enzymatic", "Chemistry"),
            ed.run { listOf(reagent_edit_reagent_name, reagent_edit_reagent_lot, reagent_edit_reagent_exp_factory, reagent_edit_reagent_exp_open,
                reagent_edit_reagent_instrument, reagent_edit_reagent_methode, reagent_edit_reagent_group_px_ro).map { it.text.toString() } })
        assertEquals(View.INVISIBLE, ed.reagent_edit_reagent_group_px.visibility)
        assertEquals(listOf(true, true), (0..1).map { levelBox(ed, it).isChecked })
        // The stored 10.5 comes back formatted with two decimals as "10.50", and so on for each
        // field.
        assertEquals((10..16).map { "$it.50" }, fields(row(ed.reagent_edit_level_list, 1)).map { it.text.toString() })
        // Stored rules 1 and 3 come back as checked boxes 0 and 2.
        assertEquals(listOf(true, false, true, false, false, false), (0..5).map { ruleBox(ed, it).isChecked })
        ed.reagent_edit_reagent_lot.setText("G-02")
        pickItem(ed.reagent_edit_reagent_instrument, 1)
        // Index 3 is the mean field in the order of fields, so this sets High's mean.
        fields(row(ed.reagent_edit_level_list, 1))[3].setText("100")
        // Unchecking Normal removes its row, which leaves High at position 0.
        levelBox(ed, 0).performClick()
        assertEquals("High", row(ed.reagent_edit_level_list, 0).reagent_edit_level_row_title.text.toString())
        // Turning box 0 off drops rule 1 and turning box 3 on adds rule 4, leaving rules 3 and 4.
        ruleBox(ed, 0).performClick()
        ruleBox(ed, 3).performClick()
        ed.reagent_edit_save.performClick()
        waitUntil("Reagent Saved") { toast() == "Reagent Saved" }
        assertEquals(listOf("G-02", 2), listOf(glu.reagentLot, glu.reagentInstrumentID))
        // Only High remains, with its mean now 100.0.
        assertEquals(listOf(2 to listOf(10.5, 11.5, 12.5, 100.0, 14.5, 15.5, 16.5)), db.levelsOfReagent(glu.reagentID).map { it.reagentLevelLevelID to values(it) })
        assertEquals(listOf(3, 4), db.reagentRules.filter { it.reagentRuleReagentID == glu.reagentID }.map { it.reagentRuleRuleID }.sorted())
        fr = screen(main) as FrReagent
        waitUntil("list shows the change") { row(fr.reagent_list, 1).run { reagent_row_fld_lot.text.toString() + reagent_row_fld_instrument.text } == "G-02Analyzer B" }

        // delete: one question, one delete, and the reagent list stays with the row gone
        row(fr.reagent_list, 1).reagent_row_footer_delete.performClick()
        idle()
        assertEquals("Delete Glucose", dialog().findViewById<TextView>(R.id.alert_ok_cancel_message).text.toString())
        press(R.id.alert_ok_cancel_ok)
        waitUntil("Glucose deleted") { db.reagents.size == 1 }
        // The wait accepts either a list showing only Albumin or a fragment without a view. The
        // next assertion then requires the same fragment to still be in the main frame.
        waitUntil("list reloaded or left") { fr.view == null || fr.reagent_list.adapter!!.itemCount == 1 && names(fr.reagent_list) == listOf("Albumin") }
        assertTrue("still on the reagent list", main.supportFragmentManager.findFragmentById(R.id.a1_main_frame) === fr)
        // Deleting the reagent also removes its levels and rules, and Albumin was seeded with none
        // of either.
        assertTrue(db.reagentLevels.isEmpty() && db.reagentRules.isEmpty())
    }

    @Test
    fun checksInOrderSendNothingThenServerRefusalShows() {
        val main = logIn()
        val fr = openReagents(main)
        fr.reagent_fab.performClick()
        idle()
        val ed = screen(main) as FrReagentEdit
        // Each call expects the save to stop at a local check and show an OK alert. The order of
        // the messages below is the order of the checks.
        fun save(): String {
            ed.reagent_edit_save.performClick()
            idle()
            return okAlertText()
        }
        assertEquals("Please fill in reagent name", save())
        ed.reagent_edit_reagent_name.setText("Glucose")
        assertEquals("Please fill in reagent lot", save())
        ed.reagent_edit_reagent_lot.setText("G-01")
        assertEquals("Please fill in Expiry Open", save())
        ed.reagent_edit_reagent_exp_open.setText("15 Mar 2027")
        assertEquals("Please fill in Expiry Factory", save())
        ed.reagent_edit_reagent_exp_factory.setText("31 Jan 2027")
        assertEquals("Please Select Group Px", save())
        // Position 1 is Empty, which has no levels, so the level check still fails.
        pickItem(ed.reagent_edit_reagent_group_px, 1)
        assertEquals("Please Choose Level", save())

        // a group with exactly one level
        pickItem(ed.reagent_edit_reagent_group_px, 2)
        waitUntil("the level of Urine") { ed.reagent_edit_level_choice.adapter!!.itemCount == 1 }
        assertEquals("Negative", levelBox(ed, 0).text.toString())
        // A group's only level is not ticked automatically; the user must tick it.
        assertEquals("Please Choose Level", save())
        levelBox(ed, 0).performClick()
        assertEquals("Please Choose Rule", save())
        assertEquals("Negative", row(ed.reagent_edit_level_list, 0).reagent_edit_level_row_title.text.toString())
        ruleBox(ed, 0).performClick()

        // no instrument picked: the server refuses
        ed.reagent_edit_save.performClick()
        waitUntil("refused") { toast() != null }
        assertEquals("Error : Please select an instrument", toast())
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(screen(main) === ed)
        assertEquals(listOf("Albumin"), db.reagents.map { it.reagentName })
    }

    @Test
    fun deleteOfReagentInUseIsRefusedAndCancelsChangeNothing() {
        val main = logIn()
        val fr = openReagents(main)
        // A control that uses Albumin makes the later delete fail.
        db.controls += SControl(db.nextId("control"), 1, "Chem 1", "ALB", 1)
        row(fr.reagent_list, 0).reagent_row_footer_delete.performClick()
        idle()
        // Cancel sends nothing. The second attempt, confirmed with OK, is refused with a single
        // toast while the list stays open.
        press(R.id.alert_ok_cancel_cancel)
        row(fr.reagent_list, 0).reagent_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_ok)
        waitUntil("refused") { toast() != null }
        assertEquals("Error : Albumin is still used by controls", toast())
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(screen(main) === fr)
        assertEquals(1, db.reagents.size)

        // Cancel in the editor goes back to the list and stores nothing
        row(fr.reagent_list, 0).reagent_row_footer_edit.performClick()
        idle()
        (screen(main) as FrReagentEdit).apply {
            reagent_edit_reagent_lot.setText("A-02")
            reagent_edit_cancel.performClick()
        }
        idle()
        val list = (screen(main) as FrReagent).reagent_list
        // The lot typed before Cancel is not saved, and the list still shows A-01.
        assertEquals("A-01", row(list, 0).reagent_row_fld_lot.text.toString())
        assertEquals("A-01", db.reagents.single().reagentLot)
    }
}
