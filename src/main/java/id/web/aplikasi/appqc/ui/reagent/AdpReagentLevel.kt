/*
 * Creates reagent_edit_level_row holders for ReagentLevel items. Each VhReagentLevel gets both the
 * editing fragment and this adapter, so a row can reach the fragment and the list that holds it.
 */
package id.web.aplikasi.appqc.ui.reagent

import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.ReagentLevel

class AdpReagentLevel(val fr: FrReagentEdit): BaseRvAdapter<ReagentLevel, VhReagentLevel>() {
    override fun getItemViewId(): Int {
        return R.layout.reagent_edit_level_row
    }

    override fun instantiateViewHolder(view: View): VhReagentLevel {
        return VhReagentLevel(view).apply {
            this.fragment = fr
            this.adapter = this@AdpReagentLevel
        }
    }
}
