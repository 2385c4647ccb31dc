/*
 * Mutable user account record whose level and parent are linked by integer IDs, with denormalized
 * name fields alongside; it implements LookupItf for display.
 */
package id.web.aplikasi.appqc.model

import id.web.aplikasi.appqc.base.LookupItf

data class User(
    var userID: Int = 0,
    var userName: String = "",
    var userLogin: String = "",
    var userPassword: String = "",
    var userUserLevelID: Int = 0,
    var userParentID: Int = 0,
    var userToken: String = "",
    var userLastUpdated: String = "",
    var userIsLogin: String = "N",
    var userLevelName: String = "",
    var parentName: String = "",
    var lastUpdateUserName: String = "",
) : LookupItf {
    /**
     * The display text is userName alone, so userLogin and IDs are not shown.
     */
    override fun myString(): String {
        return userName
    }

}
