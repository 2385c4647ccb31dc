/*
 * Binds one ReagentLevel as a row with a title and seven editable number fields: upper and lower
 * limit, SD, mean, lower and upper z-score, and TeA. Values are shown with App.DEC_F and read back
 * with the same formatter, so typed text that it cannot parse counts as 0. Each field gets a
 * TextWatcher through watch and unwatch. A real change writes the number into the item, then
 * pushes a copy of the adapter's list, with this item at its bound position, into
 * fragment.cur_reagent.levels. Both adapter and fragment must be set before any edit.
 */
package id.web.aplikasi.appqc.ui.reagent

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.base.BaseRvViewHolder
import id.web.aplikasi.appqc.model.ReagentLevel
import kotlinx.android.synthetic.main.reagent_edit_level_row.view.*

class VhReagentLevel(view: View) : BaseRvViewHolder<ReagentLevel>(view) {

    // Its dataSource is the list copied in myUpdate, and it must hold this row at the position
    // captured on bind.
    lateinit var adapter: AdpReagentLevel
    // Receives the rebuilt level list, through cur_reagent.levels, on every accepted edit.
    lateinit var fragment: FrReagentEdit


    // The last bind's watchers are removed and the fields are filled before this bind's watchers
    // are attached. The setText calls are not seen as edits by any watcher.
    override fun onBind(item: ReagentLevel, isLast: Boolean) {
        unwatch()
        vhView?.let { v ->

            try {
                // A failed format is swallowed and setText is skipped, so the field keeps whatever
                // text it had. In a recycled row that is the previous item's value. The same holds
                // for the six blocks below.
                val sVal = App.DEC_F.format(item.reagentLevelBatasAtas)
                v.reagent_edit_level_row_atas.setText(sVal)
            } catch (er: Exception) {}

            try {
                val sVal = App.DEC_F.format(item.reagentLevelBatasBawah)
                v.reagent_edit_level_row_bawah.setText(sVal)
            } catch (er: Exception) {}

            try {
                val sVal = App.DEC_F.format(item.reagentLevelSD)
                v.reagent_edit_level_row_sd.setText(sVal)
            } catch (er: Exception) {}

            try {
                val sVal = App.DEC_F.format(item.reagentLevelMean)
                v.reagent_edit_level_row_mean.setText(sVal)
            } catch (er: Exception) {}

            try {
                val sVal = App.DEC_F.format(item.reagentLevelZScoreBawah)
                v.reagent_edit_level_row_zcore_bawah.setText(sVal)
            } catch (er: Exception) {}

            try {
                val sVal = App.DEC_F.format(item.reagentLevelZScoreAtas)
                v.reagent_edit_level_row_zcore_atas.setText(sVal)
            } catch (er: Exception) {}

            try {
                val sVal = App.DEC_F.format(item.reagentLevelTeA)
                v.reagent_edit_level_row_tea.setText(sVal)
            } catch (er: Exception) {}


            // The title is plain text and gets no watcher.
            v.reagent_edit_level_row_title.text = item.levelName

            addTextListener(v, item)

        }
    }

    private fun addTextListener(v: View, item: ReagentLevel) {
        // Captured once per bind and shared by all seven watchers. Edits therefore target the
        // index the row had when it was bound, not where it sits later.
        val pos = adapterPosition

        v.reagent_edit_level_row_tea.let {
            // Every watcher below follows one pattern: only afterTextChanged acts. It compares the
            // parsed text with the stored value, so a parse that yields the same number causes no
            // update.
            watch(it, object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?,
                                               start: Int,
                                               count: Int,
                                               after: Int) {
                }
                override fun onTextChanged(s: CharSequence?,
                                           start: Int,
                                           before: Int,
                                           count: Int) {
                }
                override fun afterTextChanged(s: Editable?) {
                    // Example: typing "12.5" over a stored 12.0 stores 12.5 and calls myUpdate.
                    // Clearing the field parses to 0f, so the stored value becomes 0 and an update
                    // still happens unless it was already 0.
                    if (item.reagentLevelTeA != myFloat(s)) {
                        item.reagentLevelTeA = myFloat(s)
                        myUpdate(item, pos)
                    }
                }
            })
        }

        v.reagent_edit_level_row_zcore_atas.let {
            watch(it, object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?,
                                               start: Int,
                                               count: Int,
                                               after: Int) {
                }
                override fun onTextChanged(s: CharSequence?,
                                           start: Int,
                                           before: Int,
                                           count: Int) {
                }
                override fun afterTextChanged(s: Editable?) {
                    if (item.reagentLevelZScoreAtas != myFloat(s)) {
                        item.reagentLevelZScoreAtas = myFloat(s)
                        myUpdate(item, pos)
                    }
                }
            })
        }

        v.reagent_edit_level_row_zcore_bawah.let {
            watch(it, object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?,
                                               start: Int,
                                               count: Int,
                                               after: Int) {
                }
                override fun onTextChanged(s: CharSequence?,
                                           start: Int,
                                           before: Int,
                                           count: Int) {
                }
                override fun afterTextChanged(s: Editable?) {
                    if (item.reagentLevelZScoreBawah != myFloat(s)) {
                        item.reagentLevelZScoreBawah = myFloat(s)
                        myUpdate(item, pos)
                    }
                }
            })
        }

        v.reagent_edit_level_row_sd.let {
            watch(it, object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?,
                                               start: Int,
                                               count: Int,
                                               after: Int) {
                }
                override fun onTextChanged(s: CharSequence?,
                                           start: Int,
                                           before: Int,
                                           count: Int) {
                }
                override fun afterTextChanged(s: Editable?) {
                    if (item.reagentLevelSD != myFloat(s)) {
                        item.reagentLevelSD = myFloat(s)
                        myUpdate(item, pos)
                    }
                }
            })
        }

        v.reagent_edit_level_row_bawah.let {
            watch(it, object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?,
                                               start: Int,
                                               count: Int,
                                               after: Int) {
                }
                override fun onTextChanged(s: CharSequence?,
                                           start: Int,
                                           before: Int,
                                           count: Int) {
                }
                override fun afterTextChanged(s: Editable?) {
                    if (item.reagentLevelBatasBawah != myFloat(s)) {
                        item.reagentLevelBatasBawah = myFloat(s)
                        myUpdate(item, pos)
                    }
                }
            })
        }

        v.reagent_edit_level_row_mean.let {
            watch(it, object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?,
                                               start: Int,
                                               count: Int,
                                               after: Int) {
                }
                override fun onTextChanged(s: CharSequence?,
                                           start: Int,
                                           before: Int,
                                           count: Int) {
                }
                override fun afterTextChanged(s: Editable?) {
                    if (item.reagentLevelMean != myFloat(s)) {
                        item.reagentLevelMean = myFloat(s)
                        myUpdate(item, pos)
                    }
                }
            })
        }


        v.reagent_edit_level_row_atas.let {
            watch(it, object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?,
                                               start: Int,
                                               count: Int,
                                               after: Int) {
                }
                override fun onTextChanged(s: CharSequence?,
                                           start: Int,
                                           before: Int,
                                           count: Int) {
                }
                override fun afterTextChanged(s: Editable?) {
                    // The upper limit uses the same compare-then-store step, with no check against
                    // the lower limit or the mean.
                    if (item.reagentLevelBatasAtas != myFloat(s)) {
                        item.reagentLevelBatasAtas = myFloat(s)
                        myUpdate(item, pos)
                    }
                }
            })
        }



    }

    // Parses the text with App.DEC_F and converts the resulting number to Float. Any exception
    // yields 0f, so empty text, unparseable text and a null Editable all read as 0; the string
    // template turns a null Editable into the text "null".
    fun myFloat(et: Editable?) : Float {
        return try {
            App.DEC_F.parse("$et").toFloat()
        } catch (e: Exception) {
            0f
        }
    }

    // Builds a fresh list from every element of adapter.dataSource and replaces the element at pos
    // with the edited item. It then assigns a read-only copy to the fragment's current reagent, so
    // the other levels keep their place and order.
    fun myUpdate(item: ReagentLevel, pos: Int) {
        val rst = arrayListOf<ReagentLevel>()
        adapter.dataSource.forEach { i ->
            rst.add(i)
        }
        // A pos outside the list's range, such as -1 captured while the row had no adapter
        // position, makes set throw IndexOutOfBoundsException, which nothing here catches.
        rst.set(pos, item)
        fragment.cur_reagent.levels = rst.toList()
    }

}
