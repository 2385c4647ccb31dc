/*
 * Drives the group test list and its edit form against the QcServer's in-memory db. The list is
 * seeded through db, opened from the drawer, and then changed through the form, the row footers
 * and the toolbar's search and "show all" items. Each step waits on toast text or on the row
 * names, since the server answers on IO threads. The second test checks that an empty name is
 * refused with an alert and nothing is sent, and that server refusals for a duplicate or for a
 * group still in use appear as toasts with the screen kept.
 */
package id.web.aplikasi.appqc

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.widget.TextView
import id.web.aplikasi.appqc.ui.groupPx.FrGroupPx
import id.web.aplikasi.appqc.ui.groupPx.FrGroupPxEdit
import kotlinx.android.synthetic.main.a1_main.*
import kotlinx.android.synthetic.main.group_px.*
import kotlinx.android.synthetic.main.group_px_edit.*
import kotlinx.android.synthetic.main.group_px_row.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import qcserver.GroupPx as SGroupPx

class GroupPxTest : AppTest() {

    /**
     * Reads the name field of each row, laying out rows as needed, in adapter order.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { row(list, it).group_px_row_fld_name.text.toString() }

    private fun openList(main: A1Main, vararg seed: String): FrGroupPx {
        // Each seeded group gets a last-updated time and user 1; the wait compares the count
        // against the number of seeded names.
        seed.forEach { db.groupPx += SGroupPx(db.nextId("groupPx"), 1, it, "2020-01-02 03:04:05", 1) }
        val fr = open(main, R.id.nav_group_px) as FrGroupPx
        waitUntil("group px list") { fr.group_px_list.adapter!!.itemCount == seed.size }
        return fr
    }

    /**
     * Returns the form, so that a caller can check that a refused save leaves the same form on
     * screen.
     */
    private fun add(main: A1Main, fr: FrGroupPx, name: String): FrGroupPxEdit {
        fr.group_px_fab.performClick()
        idle()
        val ed = screen(main) as FrGroupPxEdit
        ed.group_px_edit_name.setText(name)
        ed.group_px_edit_save.performClick()
        return ed
    }

    @Test
    fun listAddEditDeleteSearchAndShowAll() {
        val main = logIn()
        var fr = openList(main, "Hematology")
        assertEquals(listOf("Hematology"), names(fr.group_px_list))
        // This footer puts the user before the time, in a different wording from other screens.
        assertEquals("last updated by Administrator at 2020-01-02 03:04:05", row(fr.group_px_list, 0).group_px_row_fld_lastUpdated.text.toString())

        add(main, fr, "Chemistry")
        waitUntil("added") { toast() == "Chemistry added." }
        // db keeps the groups in the order they were added.
        assertEquals(listOf("Hematology", "Chemistry"), db.groupPx.map { it.groupPxName })
        fr = screen(main) as FrGroupPx
        // The list shows Chemistry first, so the screen orders rows by name rather than in db's
        // order.
        waitUntil("list shows Chemistry") { names(fr.group_px_list) == listOf("Chemistry", "Hematology") }

        row(fr.group_px_list, 0).group_px_row_footer_edit.performClick()
        idle()
        val ed = screen(main) as FrGroupPxEdit
        assertEquals("Chemistry", ed.group_px_edit_name.text.toString())
        ed.group_px_edit_name.setText("Clinical Chemistry")
        ed.group_px_edit_save.performClick()
        waitUntil("saved") { toast() == "Clinical Chemistry saved." }
        // Chemistry was the second group added, hence id 2.
        assertEquals("Clinical Chemistry", db.groupPx.single { it.groupPxID == 2 }.groupPxName)
        fr = screen(main) as FrGroupPx
        waitUntil("list shows the new name") { names(fr.group_px_list) == listOf("Clinical Chemistry", "Hematology") }

        // the add form after an edit starts blank
        fr.group_px_fab.performClick()
        idle()
        (screen(main) as FrGroupPxEdit).run {
            assertEquals("", group_px_edit_name.text.toString())
            group_px_edit_cancel.performClick()
        }
        idle()

        // Row 1 is Hematology, given the name order.
        row(fr.group_px_list, 1).group_px_row_footer_delete.performClick()
        idle()
        // This message has a space before the question mark.
        assertEquals("Delete Hematology ?", dialog().findViewById<TextView>(R.id.alert_ok_cancel_message).text.toString())
        press(R.id.alert_ok_cancel_ok)
        waitUntil("deleted") { toast() == "Hematology deleted." }
        assertEquals(listOf("Clinical Chemistry"), db.groupPx.map { it.groupPxName })
        waitUntil("list without Hematology") { names(fr.group_px_list) == listOf("Clinical Chemistry") }

        // search box of the options menu, then "show all"
        db.groupPx += SGroupPx(db.nextId("groupPx"), 1, "Urinalysis")
        // Rebuilding the options menu adds the search and "show all" items to the toolbar; idle
        // lets the rebuild run.
        main.invalidateOptionsMenu()
        idle()
        (main.toolbar.menu.findItem(R.id.a1_action_search).actionView as SearchView).setQuery("urin", true)
        // The lower-case query still finds "Urinalysis".
        waitUntil("search result") { names(fr.group_px_list) == listOf("Urinalysis") }
        // The query is kept in App.LAST_QUERY, which AppTest clears before each test.
        assertEquals("urin", App.LAST_QUERY)
        main.toolbar.menu.performIdentifierAction(R.id.a1_action_show_all, 0)
        waitUntil("all again") { names(fr.group_px_list) == listOf("Clinical Chemistry", "Urinalysis") }
        // a change after "show all" reloads the whole list, not the last search
        row(fr.group_px_list, 1).group_px_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_ok)
        waitUntil("whole list after a delete") { names(fr.group_px_list) == listOf("Clinical Chemistry") }
    }

    @Test
    fun emptyNameIsRefusedAndServerErrorsShow() {
        val main = logIn()
        val fr = openList(main, "Hematology")

        // The empty name is caught by the form: an alert shows and db still holds only one group.
        val ed = add(main, fr, "")
        idle()
        assertEquals("Please Fill the Group Test Name", dialog().findViewById<TextView>(R.id.alert_ok_message).text.toString())
        assertEquals(1, db.groupPx.size)

        ed.group_px_edit_name.setText("HEMATOLOGY")
        ed.group_px_edit_save.performClick()
        // The server's refusal text reaches the toast behind an "Err " prefix; an upper-case name
        // is still taken as a duplicate of "Hematology".
        waitUntil("duplicate refused") { toast() == "Err Error : Group test 'HEMATOLOGY' already exists" }
        assertTrue(screen(main) === ed)
        assertEquals(1, db.groupPx.size)

        ed.group_px_edit_cancel.performClick()
        idle()
        assertTrue(screen(main) === fr)
        // The level's group argument 1 is Hematology, the only seeded group, so deleting it is now
        // refused.
        db.levels += qcserver.Level(db.nextId("level"), 1, 1, "Normal")
        row(fr.group_px_list, 0).group_px_row_footer_delete.performClick()
        idle()
        // Cancel sends nothing, so the group stays.
        press(R.id.alert_ok_cancel_cancel)
        assertEquals(1, db.groupPx.size)
        row(fr.group_px_list, 0).group_px_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_ok)
        // A delete refusal is shown with an "Err : " prefix, unlike the save refusal above.
        waitUntil("in use refused") { toast() == "Err : Error : Hematology still has QC levels" }
        assertEquals(1, db.groupPx.size)
    }
}
