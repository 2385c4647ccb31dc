/*
 * Drives the instrument list and edit form against the QcServer's in-memory db. An instrument is
 * seeded through db and the screen is opened from the drawer. Adding, editing, deleting and
 * searching by S/N then run through the form, the row footers and the toolbar menu, and each step
 * waits on a toast or on the rows. The second test covers the one required field, the server's
 * duplicate rule on name plus S/N, and refusing to delete an instrument that a reagent uses.
 */
package id.web.aplikasi.appqc

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.widget.TextView
import id.web.aplikasi.appqc.ui.instrument.FrInstrument
import id.web.aplikasi.appqc.ui.instrument.FrInstrumentEdit
import kotlinx.android.synthetic.main.a1_main.*
import kotlinx.android.synthetic.main.instrument.*
import kotlinx.android.synthetic.main.instrument_edit.*
import kotlinx.android.synthetic.main.instrument_row.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import qcserver.Instrument as SInstrument

class InstrumentTest : AppTest() {

    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        // Rows are joined with bars so an empty field still shows as a place, e.g.
        // "Microscope||MX-9" for an instrument without a catalog number.
        row(list, it).run { "${instrument_row_fld_name.text}|${instrument_row_fld_catalog_no.text}|${instrument_row_fld_sn.text}" }
    }

    private fun openList(main: A1Main): FrInstrument {
        // The arguments after the company are name, S/N and catalog number, while a row shows the
        // catalog number before the S/N.
        db.instruments += SInstrument(db.nextId("instrument"), 1, "Analyzer A", "SN-100", "CAT-1")
        val fr = open(main, R.id.nav_instrument) as FrInstrument
        waitUntil("instrument list") { fr.instrument_list.adapter!!.itemCount == 1 }
        return fr
    }

    private fun addForm(main: A1Main, fr: FrInstrument): FrInstrumentEdit {
        fr.instrument_fab.performClick()
        idle()
        return screen(main) as FrInstrumentEdit
    }

    @Test
    fun listAddEditDeleteSearchAndShowAll() {
        val main = logIn()
        var fr = openList(main)
        assertEquals(listOf("Analyzer A|CAT-1|SN-100"), rows(fr.instrument_list))

        addForm(main, fr).apply {
            instrument_edit_name.setText("Centrifuge")
            instrument_edit_catalog.setText("CAT-2")
            instrument_edit_sn.setText("SN-200")
            instrument_edit_save.performClick()
        }
        waitUntil("saved") { toast() == "Instrument saved." }
        val added = db.instruments.single { it.instrumentName == "Centrifuge" }
        // The S/N and catalog fields of the form reach the matching db fields.
        assertEquals(listOf("SN-200", "CAT-2"), listOf(added.instrumentSN, added.instrumentCatalogNo))
        fr = screen(main) as FrInstrument
        waitUntil("list shows the new one") { rows(fr.instrument_list) == listOf("Analyzer A|CAT-1|SN-100", "Centrifuge|CAT-2|SN-200") }

        row(fr.instrument_list, 0).instrument_row_footer_edit.performClick()
        idle()
        (screen(main) as FrInstrumentEdit).apply {
            assertEquals(listOf("Analyzer A", "CAT-1", "SN-100"), listOf(instrument_edit_name, instrument_edit_catalog, instrument_edit_sn).map { it.text.toString() })
            instrument_edit_name.setText("Analyzer B")
            instrument_edit_sn.setText("SN-101")
            instrument_edit_save.performClick()
        }
        // The toast text has to match exactly, spelling included.
        waitUntil("edited") { toast() == "Instrument editted" }
        // The first db entry is Analyzer A, renamed in place; the catalog number that was not
        // touched stays "CAT-1".
        assertEquals(listOf("Analyzer B", "SN-101", "CAT-1"), db.instruments[0].run { listOf(instrumentName, instrumentSN, instrumentCatalogNo) })
        fr = screen(main) as FrInstrument
        waitUntil("list shows the change") { rows(fr.instrument_list)[0] == "Analyzer B|CAT-1|SN-101" }

        // Row 1 is Centrifuge, so the list keeps Analyzer B before it.
        row(fr.instrument_list, 1).instrument_row_footer_delete.performClick()
        idle()
        assertEquals("Delete Centrifuge?", dialog().findViewById<TextView>(R.id.alert_ok_cancel_message).text.toString())
        press(R.id.alert_ok_cancel_ok)
        waitUntil("list without Centrifuge") { rows(fr.instrument_list) == listOf("Analyzer B|CAT-1|SN-101") }
        assertEquals(listOf("Analyzer B"), db.instruments.map { it.instrumentName })

        // search by S/N through the options menu, then "show all"
        db.instruments += SInstrument(db.nextId("instrument"), 1, "Microscope", "MX-9")
        main.invalidateOptionsMenu()
        idle()
        (main.toolbar.menu.findItem(R.id.a1_action_search).actionView as SearchView).setQuery("mx-", true)
        // "mx-" matches only the S/N "MX-9", not any name, and in a different case.
        waitUntil("search result") { rows(fr.instrument_list) == listOf("Microscope||MX-9") }
        assertEquals("mx-", App.LAST_QUERY)
        main.toolbar.menu.performIdentifierAction(R.id.a1_action_show_all, 0)
        // After "show all" the list holds Analyzer B and Microscope again.
        waitUntil("all again") { fr.instrument_list.adapter!!.itemCount == 2 }
        // a change after "show all" reloads the whole list, not the last search
        row(fr.instrument_list, 1).instrument_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_ok)
        waitUntil("whole list after a delete") { rows(fr.instrument_list) == listOf("Analyzer B|CAT-1|SN-101") }
    }

    @Test
    fun emptyNameIsRefusedAndServerErrorsShow() {
        val main = logIn()
        val fr = openList(main)

        val ed = addForm(main, fr)
        ed.instrument_edit_catalog.setText("CAT-3")
        ed.instrument_edit_save.performClick()
        idle()
        // Only the name is checked: a catalog number alone does not pass, and nothing is sent.
        assertEquals("Please fill name", okAlertText())
        assertEquals(1, db.instruments.size)

        ed.instrument_edit_name.setText("analyzer a")
        ed.instrument_edit_sn.setText("sn-100")
        ed.instrument_edit_save.performClick()
        // The pair of name and S/N matches the seeded instrument apart from case, so the server
        // refuses it as a duplicate.
        waitUntil("duplicate refused") { toast() == "Error : Instrument 'analyzer a' with S/N 'sn-100' already exists" }
        assertTrue(screen(main) === ed)
        assertEquals(1, db.instruments.size)

        ed.instrument_edit_cancel.performClick()
        idle()
        assertTrue(screen(main) === fr)
        // This reagent points at instrument 1, Analyzer A, so the server refuses its delete.
        db.reagents += qcserver.Reagent(db.nextId("reagent"), 1, "Glucose", reagentInstrumentID = 1)
        row(fr.instrument_list, 0).instrument_row_footer_delete.performClick()
        idle()
        press(R.id.alert_ok_cancel_ok)
        waitUntil("in use refused") { toast() == "Error : Analyzer A is still used by reagents" }
        assertEquals(1, db.instruments.size)
    }
}
