/*
 * Holds one comment's ID, date, note and author name; defaults allow argument-free construction.
 */
package id.web.aplikasi.appqc.model

data class Comment(
    var commentID:Int = 0,
    var commentDate:String = "",
    var commentNote:String = "",
    var userName:String = ""
)
