/*
 * Mutable level entry that pairs a level name and its ids with a Float value, which defaults to
 * 0f.
 */
package id.web.aplikasi.appqc.model

data class QcLevel(
    var qcLevelID: Int = 0,
    var levelName: String = "",
    var qcLevelLevelID: Int = 0,
    var qcLevelValue: Float = 0f,
)
