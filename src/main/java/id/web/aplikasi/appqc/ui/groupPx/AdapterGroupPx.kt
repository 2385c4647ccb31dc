/*
 * Supplies the group_px_row layout to the generic recycler adapter and hands each new VhGroupPx
 * the owning FrGroupPx through setMyFragment.
 */
package id.web.aplikasi.appqc.ui.groupPx

import android.view.View
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.GroupPx

class AdapterGroupPx(val fragment: FrGroupPx) : BaseRvAdapter<GroupPx, VhGroupPx>() {
    override fun getItemViewId(): Int = R.layout.group_px_row

    override fun instantiateViewHolder(v: View): VhGroupPx {
        val vh = VhGroupPx(v)
        vh.setMyFragment(fragment)
        return vh
    }
}
