/*
 * Autocomplete adapter for reports: each typed query is passed to ApiReport().sync_list, and each
 * returned Report is shown by its reportName in a spinner_gen row.
 */
package id.web.aplikasi.appqc.ui.report

import android.content.Context
import android.view.View
import android.widget.TextView

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseAcAdapter
import id.web.aplikasi.appqc.model.Report
import id.web.aplikasi.appqc.repository.ApiReport

class AdpReport(ctx: Context) : BaseAcAdapter<Report>(ctx, {
    query -> ApiReport().sync_list(query)
}) {
    override fun getViewId(): Int  {
        return R.layout.spinner_gen
    }
    override fun bindItem(v: View, position: Int) {
        val r = getItem(position)
        v.findViewById<TextView>(R.id.spinner_gen_text).text = r.reportName
    }
}
