/*
 * Drives the Methode screens end to end through the UI under Robolectric. Each test logs in, seeds
 * one record in db, opens the list from the drawer, and then clicks rows, the FAB, dialogs and the
 * toolbar search. After each step it checks both the rows on screen and the records left in db.
 * openList seeds the single "Enzymatic" record and waits for it, add fills and saves the editor,
 * and names reads the list in display order. Saves and deletes finish asynchronously, so each step
 * waits for a toast or for the list contents before it asserts.
 */
package id.web.aplikasi.appqc

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.widget.TextView
import id.web.aplikasi.appqc.ui.methode.FrMethode
import id.web.aplikasi.appqc.ui.methode.FrMethodeEdit
import kotlinx.android.synthetic.main.a1_main.*
import kotlinx.android.synthetic.main.methode.*
import kotlinx.android.synthetic.main.methode_edit.*
import kotlinx.android.synthetic.main.methode_row.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import qcserver.Methode as SMethode

class MethodeTest : AppTest() {

    /**
     * Reads the name label at each adapter position, so assertions compare the order shown on
     * screen. The tests expect that order to be alphabetical, while db keeps insertion order.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { row(list, it).methode_row_fld_name.text.toString() }

    private fun openList(main: A1Main): FrMethode {
        // The timestamp given here is the one the first test expects in the row's "last updated"
        // line.
        db.methodes += SMethode(db.nextId("methode"), 1, "Enzymatic", "2020-01-02 03:04:05", 1)
        val fr = open(main, R.id.nav_methode) as FrMethode
        // The list loads asynchronously, so waiting for exactly one row makes the later row
        // lookups read bound data.
        waitUntil("methode list") { fr.methode_list.adapter!!.itemCount == 1 }
        return fr
    }

    private fun add(main: A1Main, fr: FrMethode, name: String): FrMethodeEdit {
        fr.methode_fab.performClick()
        // idle() lets the pending fragment transaction run, so screen(main) returns the editor
        // rather than the list.
        idle()
        val ed = screen(main) as FrMethodeEdit
        ed.methode_edit_name.setText(name)
        // Returns the editor without waiting, because the outcome differs by caller. A valid name
        // leads back to the list, while an empty or duplicate name keeps this editor open.
        ed.methode_edit_save.performClick()
        return ed
    }

    @Test
    fun listAddEditDeleteSearchAndShowAll() {
        val main = logIn()
        var fr = openList(main)
        assertEquals("last updated by Administrator at 2020-01-02 03:04:05", row(fr.methode_list, 0).methode_row_fld_lastUpdated.text.toString())

        add(main, fr, "Colorimetric")
        waitUntil("added") { toast() == "Methode saved." }
        assertEquals(listOf("Enzymatic", "Colorimetric"), db.methodes.map { it.methodeName })
        // The screen is looked up again rather than reusing the old reference, because the save
        // navigates back to the list.
        fr = screen(main) as FrMethode
        waitUntil("list shows the new one") { names(fr.methode_list) == listOf("Colorimetric", "Enzymatic") }

        // Row 1 is Enzymatic because of the name order, and the editor must open prefilled with
        // it.
        row(fr.methode_list, 1).methode_row_footer_edit.performClick()
        idle()
        // Clearing earlier toasts makes the next wait see this edit's own "Methode saved." and not
        // the one left by the add.
        ShadowToast.reset()
        (screen(main) as FrMethodeEdit).apply {
            assertEquals("Enzymatic", methode_edit_name.text.toString())
            methode_edit_name.setText("Turbidimetric")
            methode_edit_save.performClick()
        }
        waitUntil("edited") { toast() == "Methode saved." }
        // Editing keeps the record's position, so index 0 still holds the seeded record, now
        // renamed.
        assertEquals("Turbidimetric", db.methodes[0].methodeName)
        fr = screen(main) as FrMethode
        waitUntil("list shows the change") { names(fr.methode_list) == listOf("Colorimetric", "Turbidimetric") }

        // Row 0 is Colorimetric. The confirm dialog names it, and only pressing OK carries out the
        // delete.
        row(fr.methode_list, 0).methode_row_footer_delete.performClick()
        idle()
        assertEquals("Delete Colorimetric?", dialog().findViewById<TextView>(R.id.alert_ok_cancel_message).text.toString())
        press(R.id.alert_ok_cancel_ok)
        waitUntil("list without Colorimetric") { names(fr.methode_list) == listOf("Turbidimetric") }
        assertEquals(listOf("Turbidimetric"), db.methodes.map { it.methodeName })

        // search box of the options menu, then "show all"
        db.methodes += SMethode(db.nextId("methode"), 1, "Nephelometric")
        // Rebuilding the options menu and then idling makes the search and show-all items exist in
        // the toolbar before they are used.
        main.invalidateOptionsMenu()
        idle()
        (main.toolbar.menu.findItem(R.id.a1_action_search).actionView as SearchView).setQuery("nephe", true)
        waitUntil("search result") { names(fr.methode_list) == listOf("Nephelometric") }
        assertEquals("nephe", App.LAST_QUERY)
        main.toolbar.menu.performIdentifierAction(R.id.a1_action_show_all, 0)
        waitUntil("all again") { names(fr.methode_list) == listOf("Nephelometric", "Turbidimetric") }
        // a change after "show all" reloads the whole list, not the last search
        row(fr.methode_list, 0).methode_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_ok)
        waitUntil("whole list after a delete") { names(fr.methode_list) == listOf("Turbidimetric") }
    }

    @Test
    fun emptyNameIsRefusedAndServerErrorsShow() {
        val main = logIn()
        val fr = openList(main)

        // An empty name is refused locally: an OK alert appears and db still holds only the seeded
        // record.
        val ed = add(main, fr, "")
        idle()
        assertEquals("Please fill name", okAlertText())
        assertEquals(1, db.methodes.size)

        // Lowercase "enzymatic" is refused as a duplicate of "Enzymatic", so the server's name
        // check ignores case. The editor stays open with the error toast.
        ed.methode_edit_name.setText("enzymatic")
        ed.methode_edit_save.performClick()
        waitUntil("duplicate refused") { toast() == "Error : Methode 'enzymatic' already exists" }
        assertTrue(screen(main) === ed)
        assertEquals(1, db.methodes.size)

        ed.methode_edit_cancel.performClick()
        idle()
        assertTrue(screen(main) === fr)
        // A reagent that refers to the seeded methode makes the delete fail with an "in use" toast
        // and leaves the record in place.
        db.reagents += qcserver.Reagent(db.nextId("reagent"), 1, "Glucose", reagentMethodeID = 1)
        row(fr.methode_list, 0).methode_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_ok)
        waitUntil("in use refused") { toast() == "Error : Enzymatic is still used by reagents" }
        assertEquals(1, db.methodes.size)
    }
}
