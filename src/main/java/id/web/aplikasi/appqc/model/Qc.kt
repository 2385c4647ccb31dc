/*
 * Holds one mutable Qc record with defaults for every field, and keeps its QcLevel entries in a
 * list.
 */
package id.web.aplikasi.appqc.model

data class Qc(
    var qcID: Int = 0,
    var qcDate: String = "",
    var qcNote: String = "",
    var qcControlID: Int = 0,
    var comments: String = "",
    var level: ArrayList<QcLevel> = ArrayList(),
)
