/*
 * Holds a control with its reagent, last entry and comment, and a mutable list of Level objects,
 * and can be used as a LookupItf.
 */
package id.web.aplikasi.appqc.model

import id.web.aplikasi.appqc.base.LookupItf

data class Control(
    var controlID:Int = 0,
    var controlName:String = "",
    var controlPxName:String = "",
    var controlReagentID:Int = 0,
    var reagentName:String = "",
    var userName:String = "",
    var controlLastUpdated:String = "",
    var lastEntry:String = "",
    var lastComment:String = "",
    var level:ArrayList<Level> = arrayListOf()
): LookupItf {
    /**
     * The LookupItf string is controlName alone, so other fields do not affect it.
     */
    override fun myString(): String = controlName
}
