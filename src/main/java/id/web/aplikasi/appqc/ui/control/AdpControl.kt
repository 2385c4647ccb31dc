/*
 * Supplies Control rows to a RecyclerView by inflating control_row and giving each new view holder
 * the owning fragment.
 */
package id.web.aplikasi.appqc.ui.control

import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.Control

class AdpControl(val fr: FrControl) : BaseRvAdapter<Control, VhControl>() {

    override fun getItemViewId(): Int {
        return R.layout.control_row
    }

    override fun instantiateViewHolder(view: View): VhControl {

        val vh = VhControl(view)
        // Every holder created here gets this adapter's single fr fragment.
        vh.fragment = fr
        return vh
    }
}
