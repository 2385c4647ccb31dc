/*
 * Recycler adapter that lays out each Qc in qc_edit_row and gives every new VhQc the FrQcEdit it
 * was built with.
 */
package id.web.aplikasi.appqc.ui.qc

import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.Qc

class AdpQc(val fr: FrQcEdit ) : BaseRvAdapter<Qc, VhQc>() {

    override fun instantiateViewHolder(view: View): VhQc {
        val vh = VhQc(view)
        vh.fragment = fr
        return vh
    }

    override fun getItemViewId(): Int = R.layout.qc_edit_row
}
