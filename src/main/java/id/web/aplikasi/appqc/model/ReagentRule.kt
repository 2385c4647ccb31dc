/*
 * Links a reagent id to a rule id and carries the rule name; the active flag defaults to "Y".
 */
package id.web.aplikasi.appqc.model

data class ReagentRule(
    var reagentRuleID: Int = 0,
    var reagentRuleReagentID: Int = 0,
    var reagentRuleRuleID: Int = 0,
    var ruleName: String = "",
    var reagentRuleIsActive: String = "Y"
)
