/*
 * User level record whose LookupItf display string is userLevelName; IDs default to zero.
 */
package id.web.aplikasi.appqc.model

import id.web.aplikasi.appqc.base.LookupItf

data class UserLevel(
    var userLevelID: Int = 0,
    var userLevelCode: String = "",
    var userLevelName: String = "",
) : LookupItf {
    override fun myString(): String {
        return userLevelName
    }
}
