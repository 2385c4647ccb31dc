/*
 * Recycler adapter for Control rows in qc_control_row; each created VhQcControl receives the FrQc
 * passed in.
 */
package id.web.aplikasi.appqc.ui.qc

import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.Control

class AdpQcControl(val fr: FrQc) : BaseRvAdapter<Control, VhQcControl>() {

    override fun instantiateViewHolder(view: View): VhQcControl {
        val vh = VhQcControl(view)
        // Each holder keeps a reference to the owning list fragment.
        vh.fragment = fr
        return vh
    }

    override fun getItemViewId(): Int = R.layout.qc_control_row
}
