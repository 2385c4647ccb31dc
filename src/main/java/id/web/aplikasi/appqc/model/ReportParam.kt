/*
 * Holds one report parameter as mutable strings; every field defaults to empty except optional,
 * which starts as "Y".
 */
package id.web.aplikasi.appqc.model

data class ReportParam(
    var name: String = "",
    var code: String = "",
    var hint: String = "",
    var initial: String = "",
    var sp: String = "",
    var value : String = "",
    var optional: String = "Y",
) {

}
