/*
 * Holds one methode record in defaulted mutable fields and gives its name through LookupItf.
 */
package id.web.aplikasi.appqc.model

import id.web.aplikasi.appqc.base.LookupItf

data class Methode(var methodeID: Int = 0,
                   var methodeName: String = "",
                   var methodeLastUpdated: String = "",
                   var userName: String = ""
) : LookupItf {
    /**
     * Only methodeName is returned; the id, update time and user play no part.
     */
    override fun myString(): String {
        return methodeName
    }
}
