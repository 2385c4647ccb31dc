/*
 * Supplies GroupPx items to a BaseAcAdapter, showing each item's groupPxName in the spinner_gen
 * layout.
 */
package id.web.aplikasi.appqc.ui.level

import android.content.Context
import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseAcAdapter
import id.web.aplikasi.appqc.model.GroupPx

import kotlinx.android.synthetic.main.spinner_gen.view.*

class AdpLookupPxGroup(val ctx: Context, data : List<GroupPx>) : BaseAcAdapter<GroupPx>(ctx, { _: String -> data }) {
    override fun getViewId() = R.layout.spinner_gen
    override fun bindItem(v: View, position: Int) {
        val groupPx = getItem(position)
        v.spinner_gen_text.text = groupPx.groupPxName
    }

}
