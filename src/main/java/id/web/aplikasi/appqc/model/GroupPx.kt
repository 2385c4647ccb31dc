/*
 * Holds a named group with its company ID, user name and last-update time, and can be used as a
 * LookupItf.
 */
package id.web.aplikasi.appqc.model

import id.web.aplikasi.appqc.base.LookupItf

data class GroupPx(
    var groupPxID:Int = 0,
    var groupPxName:String = "",
    var userName:String = "",
    var groupCompanyID:Int = 0,
    var groupPxLastUpdated:String = ""
) : LookupItf {
    /**
     * The LookupItf string is groupPxName alone.
     */
    override fun myString(): String = groupPxName
}
