/*
 * Fills each spinner_gen row with the instrumentName of the Instrument at that position, using the
 * list given to the constructor through a lambda that returns that same list.
 */
package id.web.aplikasi.appqc.ui.reagent

import android.content.Context
import android.view.View
import android.widget.TextView

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseAcAdapter
import id.web.aplikasi.appqc.model.Instrument

class AdpInstrument(context: Context, data: List<Instrument>): BaseAcAdapter<Instrument>(context, { data }) {
    override fun getViewId(): Int {
        return R.layout.spinner_gen
    }

    override fun bindItem(v: View, position: Int) {
        val inst = getItem(position)
        // A null item from getItem leaves the row's text unchanged.
        inst?.let {
            v.findViewById<TextView>(R.id.spinner_gen_text).text = it.instrumentName
        }
    }
}
