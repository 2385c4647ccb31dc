/*
 * Mutable data class holding one reagent-level record: ids, float bounds, mean, SD, z-score bounds
 * and a level name, with every field defaulted so it can be built with no arguments.
 */
package id.web.aplikasi.appqc.model

/**
 * Numeric fields start at zero, curCheckBox at "Y", and levelName at an empty string.
 */
data class ReagentLevel(
    var reagentLevelID: Int = 0,
    var reagentLevelReagentID: Int = 0,
    var reagentLevelLevelID: Int = 0,
    var reagentLevelBatasBawah: Float = 0F,
    var reagentLevelBatasAtas: Float = 0F,
    var reagentLevelMean: Float = 0F,
    var reagentLevelSD: Float = 0F,
    var reagentLevelZScoreBawah: Float = 0F,
    var reagentLevelZScoreAtas: Float = 0F,
    var curCheckBox: String = "Y",
    var reagentLevelTeA: Float = 0F,
    var levelName: String = ""
)
