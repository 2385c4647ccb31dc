/*
 * Report holds a name, note, URL and a growable list of ReportParam entries, and exposes itself
 * through LookupItf.
 */
package id.web.aplikasi.appqc.model

import id.web.aplikasi.appqc.base.LookupItf

data class Report (
    var reportName: String = "",
    var reportNote: String = "",
    var reportUrl: String = "",
    var param: ArrayList<ReportParam> = ArrayList()
): LookupItf {
    /**
     * Returns reportName unchanged.
     */
    override fun myString(): String {
        return reportName
    }
}
