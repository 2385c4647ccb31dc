/*
 * Creates reagent_edit_level_choice_row holders for Level items and gives each VhLevel the owning
 * FrReagentEdit, which it calls when its checkbox changes.
 */
package id.web.aplikasi.appqc.ui.reagent

import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.Level

class AdpLevel(val fr: FrReagentEdit): BaseRvAdapter<Level, VhLevel>() {
    override fun getItemViewId(): Int {
        return R.layout.reagent_edit_level_choice_row
    }

    override fun instantiateViewHolder(view: View): VhLevel {
        return VhLevel(view).apply {
            fragment = this@AdpLevel.fr
        }
    }
}
