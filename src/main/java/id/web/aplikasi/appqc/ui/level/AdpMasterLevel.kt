/*
 * Binds Level rows from level_row to VhMasterLevel holders, and hands each new holder the FrLevel
 * that created this adapter.
 */
package id.web.aplikasi.appqc.ui.level

import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.Level

class AdpMasterLevel(val fr : FrLevel) : BaseRvAdapter<Level, VhMasterLevel>() {
    override fun getItemViewId() = R.layout.level_row

    override fun instantiateViewHolder(view: View): VhMasterLevel {
        val vh =  VhMasterLevel(view)
        vh.fragment = fr
        return vh
    }


}
