/*
 * Mutable rule record; curCheckBox holds a "Y"/"N"-style flag that starts as "N".
 */
package id.web.aplikasi.appqc.model

data class Rule(
    var ruleID: Int = 0,
    var ruleName: String = "",
    var curCheckBox: String = "N"
) {

}
