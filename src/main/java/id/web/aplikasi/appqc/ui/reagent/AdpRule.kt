package id.web.aplikasi.appqc.ui.reagent

import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.Rule

/**
 * Creates reagent_edit_rule_choice_row holders for Rule items and sets each VhRule's fragment to
 * the FrReagentEdit that owns this adapter.
 */
class AdpRule(val fr: FrReagentEdit): BaseRvAdapter<Rule, VhRule>() {
    override fun getItemViewId(): Int {
        return R.layout.reagent_edit_rule_choice_row
    }

    override fun instantiateViewHolder(view: View): VhRule {
        return VhRule(view).apply {
            this.fragment = fr
        }
    }
}
