/*
 * Binds one Rule to a checkbox row in the reagent edit list, ticking it when FrReagentEdit's
 * cur_reagent already has a ReagentRule with the same ruleID. Toggling the box edits
 * cur_reagent.rules directly: checking appends a new ReagentRule linking the reagent and the rule,
 * and unchecking removes the matching entry. The fragment field must be set before onBind runs,
 * since it is lateinit.
 */
package id.web.aplikasi.appqc.ui.reagent

import android.view.View
import android.widget.CheckBox

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvViewHolder
import id.web.aplikasi.appqc.model.ReagentRule
import id.web.aplikasi.appqc.model.Rule

class VhRule(view: View): BaseRvViewHolder<Rule>(view) {
    lateinit var fragment : FrReagentEdit
    override fun onBind(item: Rule, isLast: Boolean) {
        vhView?.run{
            findViewById<CheckBox>(R.id.reagent_edit_rule_choice_cb).text = item.ruleName
            fragment.cur_reagent?.rules?.apply {
                // Membership is decided by ruleID only; if rules is null, the checked state is
                // left as it was.
                val match = firstOrNull { it.reagentRuleRuleID == item.ruleID}
                findViewById<CheckBox>(R.id.reagent_edit_rule_choice_cb).isChecked = (match!=null)
            }

            findViewById<CheckBox>(R.id.reagent_edit_rule_choice_cb)
                .setOnCheckedChangeListener { cb, isChecked ->
                    if (isChecked) {
                        val lRr = fragment.cur_reagent?.rules
                                ?.filter { it.reagentRuleRuleID == vhItem?.ruleID}
                        // An empty filter result equals listOf() by list equality, so a new link
                        // is created only when none exists for this rule, which keeps duplicates
                        // out.
                        if (lRr == listOf<ReagentRule>()) {
                            val rr = ReagentRule()
                            fragment.cur_reagent?.apply { rr.reagentRuleReagentID = reagentID  }
                            rr.reagentRuleRuleID = item.ruleID
                            //append rule to fragment.cur_reagent.rules
                            if (fragment.cur_reagent?.rules == listOf<ReagentRule>()) {
                                val arr = arrayListOf<ReagentRule>()
                                arr.add(rr)
                                fragment.cur_reagent?.rules = arr.toList()
                            }
                            else {
                                val arr = arrayListOf<ReagentRule>()
                                fragment.cur_reagent?.rules?.forEach {
                                    arr.add(it)
                                }
                                arr.add(rr)
                                fragment.cur_reagent?.rules = arr.toList()
                            }
                        }
                    }
                    else {
                        val lRr = fragment.cur_reagent?.rules
                                ?.filter { it.reagentRuleRuleID == vhItem?.ruleID}
                        if (lRr != null) {
                            if (lRr != listOf<ReagentRule>()){
                                if (lRr.size > 0 ) {
                                    // Only the first match is removed, because arr.remove drops
                                    // the first element equal to it.
                                    val rr = lRr[0]
                                    if (fragment.cur_reagent?.rules?.size!!  > 0) {
                                        val arr = arrayListOf<ReagentRule>()
                                        fragment.cur_reagent?.rules?.forEach {
                                            arr.add(it)
                                        }
                                        arr.remove(rr)
                                        fragment.cur_reagent?.rules = arr.toList()
                                    }
                                }
                            }
                        }
                    }
                }
        }

    }
}
