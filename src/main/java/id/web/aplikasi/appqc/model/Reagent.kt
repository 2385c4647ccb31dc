/*
 * Mutable reagent record that stores its method, instrument and group ids next to their display
 * names, and keeps lists of ReagentLevel and ReagentRule. It satisfies LookupItf by supplying
 * myString.
 */
package id.web.aplikasi.appqc.model

import id.web.aplikasi.appqc.base.LookupItf

data class Reagent(
    var reagentID: Int = 0,
    var reagentName: String = "",
    var reagentMethodeID: Int = 0,
    var methodeName: String = "",
    var reagentInstrumentID: Int = 0,
    var instrumentName: String = "",
    var reagentLot: String = "",
    var reagentExpFactory: String = "",
    var reagentExpOpen: String = "",
    var reagentGroupPxID: Int = 0,
    var groupPxName: String = "",
    var reagentLastUpdated: String = "",
    var userName: String = "",
    var levels: List<ReagentLevel> = listOf(),
    var rules: List<ReagentRule> = listOf(),
) : LookupItf {
    /**
     * Joins the name and the lot. For example, name "X" with lot "L1" gives "X(L1)", and an empty
     * lot gives "X()".
     */
    override fun myString(): String {
        return "$reagentName($reagentLot)"
    }
}
