/*
 * Offers controls as suggestions: the base adapter is given a lambda that fetches controls for a
 * query through ApiQc().sync_list_control, and each row shows the control's name.
 */
package id.web.aplikasi.appqc.ui.qc

import android.content.Context
import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseAcAdapter
import id.web.aplikasi.appqc.model.Control
import id.web.aplikasi.appqc.repository.ApiQc

import kotlinx.android.synthetic.main.spinner_gen.view.*

class AdpAcControl(ctx: Context) : BaseAcAdapter<Control>(ctx, { query -> ApiQc().sync_list_control(query) }) {
    override fun getViewId(): Int = R.layout.spinner_gen

    override fun bindItem(v: View, position: Int) {
        // The row at this position is read from the base adapter's current data.
        val item = getItem(position)
        v.spinner_gen_text.text = item.controlName
    }
}
