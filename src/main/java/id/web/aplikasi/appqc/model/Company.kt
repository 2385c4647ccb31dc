/*
 * Holds a company's ID, name, host, expiry date and note, with defaults for argument-free
 * construction.
 */
package id.web.aplikasi.appqc.model

data class Company(
    var companyID: Int = 0,
    var companyName:String = "",
    var companyHost:String = "",
    var companyExpiredDate:String = "",
    var companyNote:String = ""
)
