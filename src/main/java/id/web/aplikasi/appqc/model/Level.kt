/*
 * Holds one level record together with its group name and a selection flag. Every field has a
 * default, so an empty Level can be built and filled in later.
 */
package id.web.aplikasi.appqc.model

data class Level(var levelID: Int = 0,
                 var levelName: String = "",
                 var levelShortName: String = "",
                 var userName: String = "",
                 var levelCompanyID: Int = 0,
                 var levelLastUpdated: String = "",
                 var levelGroupPxID: Int = 0,
                 var curCheckBox : String = "N",
                 var groupPxName: String = "")
