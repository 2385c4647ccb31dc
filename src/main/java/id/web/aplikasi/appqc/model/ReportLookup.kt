/*
 * Pairs a lookup id with a name; myString returns only lkpName, not lkpID.
 */
package id.web.aplikasi.appqc.model

import id.web.aplikasi.appqc.base.LookupItf

data class ReportLookup(
    var lkpID: Int = 0, var lkpName: String = ""
): LookupItf {
    override fun myString(): String { return lkpName }
}
