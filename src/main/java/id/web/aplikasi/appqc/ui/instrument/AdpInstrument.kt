/*
 * Binds Instrument items to rows inflated from the instrument_row layout, and gives each new
 * VhInstrument a reference back to the owning FrInstrument fragment.
 */
package id.web.aplikasi.appqc.ui.instrument

import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.Instrument

class AdpInstrument(val frm: FrInstrument) : BaseRvAdapter<Instrument, VhInstrument>() {
    override fun getItemViewId(): Int { return R.layout.instrument_row }

    override fun instantiateViewHolder(view: View): VhInstrument {
        val vh = VhInstrument(view)
        vh.setMyFragment(frm)
        return vh
    }
}
