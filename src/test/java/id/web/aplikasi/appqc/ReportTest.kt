/*
 * Drives the report screen end to end: each test seeds data, logs in, picks a report by typing
 * part of its name, fills its parameter rows and presses the PDF button. The result is checked
 * twice: first the URL of the started activity's intent, whose parameters come in row order, then
 * the text of the PDF fetched from that URL. pickReport has to run first, because the parameter
 * rows come from the report that was picked.
 */
package id.web.aplikasi.appqc

import android.view.View
import id.web.aplikasi.appqc.model.Report
import id.web.aplikasi.appqc.model.ReportLookup
import id.web.aplikasi.appqc.ui.report.FrReport
import kotlinx.android.synthetic.main.report.*
import kotlinx.android.synthetic.main.z01_report_param.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReportTest : AppTest() {

    /** Types into the report field and picks the only suggestion. */
    private fun pickReport(main: A1Main, typed: String, name: String): FrReport {
        val fr = open(main, R.id.nav_report) as FrReport
        fr.report_name_field.setText(typed)
        // Suggestions arrive asynchronously, and the wait needs exactly one match, so the typed
        // text must fit only one report name, as "reagent" and "runs" do.
        waitUntil("report suggestions") { fr.report_name_field.adapter.count == 1 }
        assertEquals(name, (fr.report_name_field.adapter.getItem(0) as Report).reportName)
        // Calling the listener directly with position 0 selects the single suggestion without
        // showing a drop-down.
        fr.report_name_field.onItemClickListener.onItemClick(null, null, 0, 0)
        return fr
    }

    @Test
    fun reportWithLookupTextAndDateParams() {
        seedQc(db)
        val main = logIn()
        val fr = pickReport(main, "reagent", "Reagent List")
        // Index 1 is the second report that Db seeds, "Reagent List". Its five parameters give the
        // five rows checked next.
        assertEquals(db.reports[1].reportNote, fr.report_description.text.toString())
        assertEquals(5, fr.report_param.adapter!!.itemCount)
        val group = row(fr.report_param, 0)
        assertEquals(View.VISIBLE, group.z01_prm_row_lookup_group.visibility)
        group.z01_prm_row_lookup.performClick()
        // The look-up loads its values only after the click.
        waitUntil("group px values") { group.z01_prm_row_lookup.adapter.count == 1 }
        assertEquals("Chemistry", (group.z01_prm_row_lookup.adapter.getItem(0) as ReportLookup).lkpName)
        group.z01_prm_row_lookup.onItemClickListener.onItemClick(null, null, 0, 0)
        // Rows 3 and 4 are the reagent-name text and the factory-expiry date.
        row(fr.report_param, 3).z01_prm_row_text.setText("gluc")
        row(fr.report_param, 4).z01_prm_row_date.setText("01 Jan 2031")
        fr.report_pdf.performClick()
        idle()
        val intent = shadowOf(main).nextStartedActivity
        // instrument and methode stay empty because nothing was picked, and spaces become +. The
        // ts value differs on each call, so only the prefix is compared.
        assertTrue(intent.dataString, intent.dataString!!.startsWith(App.BASE_URL +
            "report/reagent_report.php?groupPx=1&instrument=&methode=&name=gluc&expiredBefore=01+Jan+2031&ts="))
        val pdf = fetchPdf(intent)
        assertTrue(pdf, pdf.contains("Group Test (groupPx): 1 = Chemistry") && pdf.contains("Glucose Reagent (lot LOT1)"))
    }

    @Test
    fun reportWithAutocompleteAndMonthParamsNeedsItsRequiredParam() {
        seedQc(db)
        val main = logIn()
        val fr = pickReport(main, "runs", "QC Runs of a Control")
        // control is a required parameter, so pressing the button while it is empty shows an alert
        // and starts no activity.
        fr.report_pdf.performClick()
        idle()
        assertEquals("Please Fill control", okAlertText())
        assertNull(shadowOf(main).nextStartedActivity)
        press(R.id.alert_ok_dialog_ok)

        val ac = row(fr.report_param, 0).z01_prm_row_ac
        ac.setText("gluc")
        waitUntil("control values") { ac.adapter.count == 1 }
        ac.onItemClickListener.onItemClick(null, null, 0, 0)
        val month = row(fr.report_param, 1)
        month.z01_prm_row_date_img.performClick()
        idle()
        // The month index is zero-based, so 2 shows as Mar.
        pickMonth(2, 2025)
        assertEquals("Mar 2025", month.z01_prm_row_date.text.toString())
        fr.report_pdf.performClick()
        idle()
        val intent = shadowOf(main).nextStartedActivity
        assertTrue(intent.dataString, intent.dataString!!.startsWith(App.BASE_URL + "report/qc_run_report.php?control=1&month=Mar+2025&ts="))
        val pdf = fetchPdf(intent)
        assertTrue(pdf, pdf.contains("Control: Glucose Ctrl") && pdf.contains("Normal = 100.00"))
    }
}
