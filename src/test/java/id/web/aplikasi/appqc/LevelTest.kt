/*
 * Drives the Qc Level list and edit form against the QcServer's in-memory db. Groups and a level
 * are seeded straight into db, the screen is opened from the drawer, and the group of a level is
 * chosen from a drop-down that the form loads itself. Each step waits on a toast or on the rows
 * because the server answers on IO threads. The second test checks the form's checks, a duplicate
 * refused within one group, and a level that a reagent uses being kept on both Cancel and OK.
 */
package id.web.aplikasi.appqc

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import id.web.aplikasi.appqc.ui.level.FrLevel
import id.web.aplikasi.appqc.ui.level.FrLevelEdit
import kotlinx.android.synthetic.main.level.*
import kotlinx.android.synthetic.main.level_edit.*
import kotlinx.android.synthetic.main.level_row.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import qcserver.GroupPx as SGroupPx
import qcserver.Level as SLevel
import qcserver.ReagentLevel as SReagentLevel

class LevelTest : AppTest() {

    /** Rows as "level / group". */
    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        // A row is compared as level name plus the name of its group.
        row(list, it).run { "${level_row_fld_name.text} / ${level_row_fld_groupPxName.text}" }
    }

    /** Groups Chemistry and Hematology, level Normal of Chemistry; opens Qc Level from the drawer. */
    private fun openLevels(main: A1Main): FrLevel {
        db.groupPx += SGroupPx(db.nextId("groupPx"), 1, "Chemistry")
        db.groupPx += SGroupPx(db.nextId("groupPx"), 1, "Hematology")
        // Group argument 1 is Chemistry, the first group added.
        db.levels += SLevel(db.nextId("level"), 1, 1, "Normal")
        val fr = open(main, R.id.nav_level) as FrLevel
        waitUntil("level list") { fr.level_list.adapter!!.itemCount == 1 }
        return fr
    }

    @Test
    fun listAddEditDelete() {
        val main = logIn()
        var fr = openLevels(main)
        assertEquals(listOf("Normal / Chemistry"), rows(fr.level_list))

        fr.level_fab.performClick()
        idle()
        var ed = screen(main) as FrLevelEdit
        ed.level_edit_name.setText("High")
        // The drop-down lists Chemistry then Hematology, so item 1 is Hematology.
        pickItem(ed.level_edit_group_px, 1)
        assertEquals("Hematology", ed.level_edit_group_px.text.toString())
        ed.level_edit_save.performClick()
        waitUntil("Level Added") { toast() == "Level Added" }
        val high = db.levels.single { it.levelName == "High" }
        // The form sends no short name, and the server stores it as an empty string.
        assertEquals(listOf(2, ""), listOf(high.levelGroupPxID, high.levelShortName))
        fr = screen(main) as FrLevel
        // The expected orders here and after the edit fit rows sorted by group, then by level
        // name.
        waitUntil("list shows High") { rows(fr.level_list) == listOf("Normal / Chemistry", "High / Hematology") }

        row(fr.level_list, 1).level_row_footer_edit.performClick()
        idle()
        ed = screen(main) as FrLevelEdit
        assertEquals(listOf("High", "Hematology"), listOf(ed.level_edit_name.text.toString(), ed.level_edit_group_px.text.toString()))
        ed.level_edit_name.setText("Low")
        pickItem(ed.level_edit_group_px, 0)
        ed.level_edit_save.performClick()
        waitUntil("Level Saved") { toast() == "Level Saved" }
        assertEquals(listOf("Low", 1), listOf(high.levelName, high.levelGroupPxID))
        fr = screen(main) as FrLevel
        waitUntil("list shows Low") { rows(fr.level_list) == listOf("Low / Chemistry", "Normal / Chemistry") }

        // After the edit, row 1 is Normal.
        row(fr.level_list, 1).level_row_footer_delete.performClick()
        idle()
        assertEquals("Delete Normal?", dialog().findViewById<TextView>(R.id.alert_ok_cancel_message).text.toString())
        press(R.id.alert_ok_cancel_ok)
        // The count is checked first, so rows() reads just the one row that should be left.
        waitUntil("list without Normal") { fr.level_list.adapter!!.itemCount == 1 && rows(fr.level_list) == listOf("Low / Chemistry") }
        assertEquals(listOf("Low"), db.levels.map { it.levelName })
    }

    @Test
    fun checksSendNothingAndRefusalsShow() {
        val main = logIn()
        val fr = openLevels(main)
        fr.level_fab.performClick()
        idle()
        val ed = screen(main) as FrLevelEdit
        ed.level_edit_save.performClick()
        idle()
        assertEquals("Please fill in Name", okAlertText())
        ed.level_edit_name.setText("normal")
        ed.level_edit_save.performClick()
        idle()
        // The name is checked before the group, and both alerts appear without a server call.
        assertEquals("Please Select GroupPx", okAlertText())

        pickItem(ed.level_edit_group_px, 0)
        ed.level_edit_save.performClick()
        waitUntil("duplicate refused") { toast() != null }
        // "normal" clashes with "Normal" in Chemistry apart from case, and the message names the
        // group.
        assertEquals("Error : Level 'normal' already exists in Chemistry", toast())
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(screen(main) === ed)
        assertEquals(listOf("Normal"), db.levels.map { it.levelName })

        // a level that a reagent uses: Cancel keeps it, OK is refused
        main.onBackPressed()
        idle()
        val list = (screen(main) as FrLevel).level_list
        // The reagent level is tied to level 1, Normal, so the server refuses to delete it.
        db.reagentLevels += SReagentLevel(db.nextId("reagentLevel"), 1, 1)
        row(list, 0).level_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_cancel)
        row(list, 0).level_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_ok)
        // Waiting on a second toast tells the refusal apart from the duplicate toast still shown
        // as the latest.
        waitUntil("in use refused") { ShadowToast.shownToastCount() == 2 }
        assertEquals("Error : Normal is still used by reagents or QC runs", toast())
        assertEquals(listOf("Normal"), db.levels.map { it.levelName })
    }
}
