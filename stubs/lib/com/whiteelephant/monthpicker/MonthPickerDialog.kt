// Stand-in, written for this app from its callers: a month-and-year picker dialog (the library the
// app was written against is served by no registry reachable here). Two number pickers, year and
// month, kept within the bounds set on the builder; OK hands the pick to the listener.
package com.whiteelephant.monthpicker

import android.app.AlertDialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.DateFormatSymbols

class MonthPickerDialog private constructor(private val builder: Builder) {

    interface OnDateSetListener {
        fun onDateSet(selectedMonth: Int, selectedYear: Int)
    }

    var dialog: AlertDialog? = null

    fun show() {
        val b = builder
        val year = NumberPicker(b.context).apply {
            minValue = b.minYear
            maxValue = b.maxYear
            value = b.activatedYear.coerceIn(b.minYear, b.maxYear)
        }
        val month = NumberPicker(b.context).apply {
            minValue = 0
            maxValue = 11
            displayedValues = DateFormatSymbols().shortMonths.copyOf(12)
            value = b.activatedMonth
        }
        val layout = LinearLayout(b.context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(month)
            addView(year)
        }
        dialog = AlertDialog.Builder(b.context)
            .setTitle(b.title)
            .setView(layout)
            .setPositiveButton("OK") { _, _ ->
                val m = if (year.value == b.maxYear) minOf(month.value, b.maxMonth) else month.value
                b.listener.onDateSet(m, year.value)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    class Builder(
        internal val context: Context,
        internal val listener: OnDateSetListener,
        year: Int,
        month: Int
    ) {
        internal var activatedYear = year
        internal var activatedMonth = month
        internal var minYear = year - 10
        internal var maxYear = year + 10
        internal var maxMonth = 11
        internal var title = ""

        fun setActivatedMonth(month: Int) = apply { activatedMonth = month }
        fun setActivatedYear(year: Int) = apply { activatedYear = year }
        fun setMaxYear(year: Int) = apply { maxYear = year }
        fun setMinYear(year: Int) = apply { minYear = year }
        fun setMaxMonth(month: Int) = apply { maxMonth = month }
        fun setTitle(title: String) = apply { this.title = title }
        fun build() = MonthPickerDialog(this)
    }
}
