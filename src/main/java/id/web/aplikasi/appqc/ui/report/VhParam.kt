/*
 * Binds one report-parameter row in a list. On each bind it picks an input widget based on the
 * parameter's code, then wires that widget so every value the user enters or picks is pushed to
 * the owning FrReport through updateParamValue, keyed by the parameter's name. Lookup and
 * autocomplete rows send the chosen entry's lkpID as text. Text, date and month rows send the
 * field's whole text on each change. The fragment field must be assigned before the first bind,
 * because setupParam reads its context and every listener calls it.
 */
package id.web.aplikasi.appqc.ui.report

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.weiwangcn.betterspinner.library.BetterSpinner
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvViewHolder
import id.web.aplikasi.appqc.base.myDatePicker
import id.web.aplikasi.appqc.base.myMonthPicker
import id.web.aplikasi.appqc.model.ReportParam
import android.support.design.widget.TextInputLayout
import java.util.Calendar

class VhParam(view: View) : BaseRvViewHolder<ReportParam>(view) {
    /**
     * Assigned from outside after construction. Every bind reads it, so binding before assignment
     * throws UninitializedPropertyAccessException.
     */
    lateinit var fragment: FrReport

    override fun onBind(item: ReportParam, isLast: Boolean) {
        // Binds from the holder's own vhView and vhItem, not the item argument, and isLast is
        // ignored. If either vhView or vhItem is null, nothing is set up and the row keeps its
        // earlier widgets and listeners.
        vhView?.let{ v -> vhItem?.let { setupParam(v, it) } }
    }

    private fun setupParam(v: View, item:ReportParam){
        // Rows are reused, so the last bind's watchers are removed and all four groups are hidden
        // first; only the matching one is shown again. An unrecognised code leaves the row with no
        // visible input.
        unwatch()
        v.findViewById<TextInputLayout>(R.id.z01_prm_row_ac_group).visibility = View.GONE
        v.findViewById<TextInputLayout>(R.id.z01_prm_row_lookup_group).visibility = View.GONE
        v.findViewById<TextInputLayout>(R.id.z01_prm_row_text_group).visibility = View.GONE
        v.findViewById<LinearLayout>(R.id.z01_prm_row_date_group).visibility = View.GONE

        // Without a context, the row is left with every group hidden after unwatch.
        fragment.context?.let { ctx->
            when(item.code) {
                "lookup" -> {
                    v.findViewById<TextInputLayout>(R.id.z01_prm_row_lookup_group).visibility = View.VISIBLE
                    // A fresh adapter is built from item.sp on each bind. The click listener
                    // captures this same adapter, so position p2 maps to the entry the user
                    // actually sees.
                    val adpPrm = AdpLookup(ctx, item.sp)
                    v.findViewById<BetterSpinner>(R.id.z01_prm_row_lookup).setAdapter(adpPrm)
                    v.findViewById<TextInputLayout>(R.id.z01_prm_row_lookup_group).hint = item.hint
                    v.findViewById<BetterSpinner>(R.id.z01_prm_row_lookup).hint = item.hint
                    // setOnItemClickListener replaces any listener from an earlier bind. For
                    // example, picking an entry whose lkpID is 7 sends "7" under item.name.
                    v.findViewById<BetterSpinner>(R.id.z01_prm_row_lookup).setOnItemClickListener(object : AdapterView.OnItemClickListener{
                        override fun onItemClick(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                            val lkp = adpPrm.getItem(p2)
                            fragment.updateParamValue(item.name, lkp.lkpID.toString())
                        }
                    })
                }
                "ac" -> {
                    v.findViewById<TextInputLayout>(R.id.z01_prm_row_ac_group).visibility = View.VISIBLE
                    val adpPrm = AdpLookup(ctx, item.sp)
                    // Unlike the lookup row, only the group's hint is set here.
                    v.findViewById<AutoCompleteTextView>(R.id.z01_prm_row_ac).setAdapter(adpPrm)
                    v.findViewById<TextInputLayout>(R.id.z01_prm_row_ac_group).hint = item.hint
                    // Only a pick from the drop-down reaches the fragment. Typed text that matches
                    // no entry is never sent, since no text watcher is attached.
                    v.findViewById<AutoCompleteTextView>(R.id.z01_prm_row_ac).setOnItemClickListener(object : AdapterView.OnItemClickListener{
                        override fun onItemClick(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                            val lkp = adpPrm.getItem(p2)
                            fragment.updateParamValue(item.name, lkp.lkpID.toString())
                        }
                    })
                }
                "txt" -> {
                    v.findViewById<TextInputLayout>(R.id.z01_prm_row_text_group).visibility = View.VISIBLE
                    v.findViewById<TextInputLayout>(R.id.z01_prm_row_text_group).hint = item.hint
                    // Cleared before the new watcher is attached, so text left over from a reused
                    // row is wiped without reporting an empty value to the fragment.
                    v.findViewById<EditText>(R.id.z01_prm_row_text).setText("")
                    watch(v.findViewById<EditText>(R.id.z01_prm_row_text), object : TextWatcher{
                        override fun afterTextChanged(p0: Editable?) {
                            // Each change sends the full current text, so the fragment holds the
                            // latest string, including an empty one after everything is deleted.
                            fragment.updateParamValue(item.name, p0.toString())
                        }

                        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        }

                        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        }

                    })
                }
                "date" -> {
                    v.findViewById<LinearLayout>(R.id.z01_prm_row_date_group).visibility = View.VISIBLE
                    v.findViewById<EditText>(R.id.z01_prm_row_date).hint = item.hint
                    val prmdate = v.findViewById<EditText>(R.id.z01_prm_row_date)
                    // The picker is built once per bind for this field, seeded with the time of
                    // the bind, and opened only from the calendar icon.
                    val now = Calendar.getInstance()
                    val dlg = prmdate.myDatePicker(now)
                    v.findViewById<ImageView>(R.id.z01_prm_row_date_img).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(view: View?) {
                            dlg.show()
                        }
                    })
                    // Any text change in the date field, whether typed or set by code, is sent to
                    // the fragment under item.name.
                    watch(v.findViewById<EditText>(R.id.z01_prm_row_date), object : TextWatcher {
                        override fun afterTextChanged(p0: Editable?) {
                            fragment.updateParamValue(item.name, p0.toString())
                        }

                        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        }

                        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        }

                    })
                    // An empty initial leaves the field as it is. A non-empty one is written after
                    // the watcher is attached, so it reaches the fragment through the watcher as
                    // well as through the direct call below.
                    if(item.initial.isNotEmpty()){
                        v.findViewById<EditText>(R.id.z01_prm_row_date).setText(item.initial)
                        fragment.updateParamValue(item.name, item.initial)
                    }
                }
                "month" -> {
                    // Reuses the date row's group, field and icon; only the picker comes from
                    // myMonthPicker instead.
                    v.findViewById<LinearLayout>(R.id.z01_prm_row_date_group).visibility = View.VISIBLE
                    v.findViewById<EditText>(R.id.z01_prm_row_date).hint = item.hint
                    val prmdate = v.findViewById<EditText>(R.id.z01_prm_row_date)
                    val now = Calendar.getInstance()
                    val dlg = prmdate.myMonthPicker(now)
                    v.findViewById<ImageView>(R.id.z01_prm_row_date_img).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(p0: View?) {
                            dlg.show()
                        }
                    })
                    // As in the date row, every text change in the shared field is sent to the
                    // fragment.
                    watch(v.findViewById<EditText>(R.id.z01_prm_row_date), object : TextWatcher {
                        override fun afterTextChanged(p0: Editable?) {
                            fragment.updateParamValue(item.name, p0.toString())
                        }

                        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        }

                        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        }

                    })
                    // Same rule as the date row: a non-empty initial is shown and reported, while
                    // an empty one changes nothing.
                    if(item.initial.isNotEmpty()){
                        v.findViewById<EditText>(R.id.z01_prm_row_date).setText(item.initial)
                        fragment.updateParamValue(item.name, item.initial)
                    }
                }
            }
        }
    }
}
