/*
 * Holds one instrument record in mutable fields with defaults (zero ids, empty strings), so an
 * Instrument can be created with no arguments and filled in later.
 */
package id.web.aplikasi.appqc.model

import id.web.aplikasi.appqc.base.LookupItf

data class Instrument(var instrumentID: Int = 0,
                      var instrumentName: String = "",
                      var instrumentSN: String = "",
                      var instrumentCatalogNo: String = "",
                      var instrumentLastUpdated: String = "",
                      var instrumentUserID: Int = 0,
                      var userName: String = "",
                      var instrumentCompanyID: Int = 0): LookupItf {
    /**
     * Returns only instrumentName as the LookupItf text, so two instruments with the same name
     * give the same string.
     */
    override fun myString(): String {
        return instrumentName
    }

}
