/*
 * Renders reagents in a spinner_gen list, showing each reagent's name followed by its lot in
 * parentheses.
 */
package id.web.aplikasi.appqc.ui.control

import android.content.Context
import android.view.View
import android.widget.TextView

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseAcAdapter
import id.web.aplikasi.appqc.model.Reagent

class AdpLkReagent(ctx: Context, data: List<Reagent>) : BaseAcAdapter<Reagent>(ctx,{data}) {

    override fun getViewId(): Int {
        return R.layout.spinner_gen
    }

    override fun bindItem(v: View, position: Int) {
        with(getItem(position)) {

            // For example, name A and lot 7 display as A(7), with no space between them.
            v.findViewById<TextView>(R.id.spinner_gen_text).text = "$reagentName($reagentLot)"


        }
    }

}
