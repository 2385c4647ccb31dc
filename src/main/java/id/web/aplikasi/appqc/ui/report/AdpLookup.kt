package id.web.aplikasi.appqc.ui.report

import android.content.Context
import android.view.View
import android.widget.TextView

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseAcAdapter
import id.web.aplikasi.appqc.model.ReportLookup
import id.web.aplikasi.appqc.repository.ApiReport

/**
 * Suggestion adapter. Rows are loaded through ApiReport().sync_sp with sp_name and the typed
 * query, and each row shows lkpName.
 */
class AdpLookup(ctx: Context, var sp_name: String) : BaseAcAdapter<ReportLookup>(ctx, {
    query -> ApiReport().sync_sp(sp_name, query)
}) {
    override fun getViewId(): Int  {
        return R.layout.spinner_gen
    }
    override fun bindItem(v: View, position: Int) {
        val lkp = getItem(position)
        v.findViewById<TextView>(R.id.spinner_gen_text).text = lkp.lkpName
    }
}
