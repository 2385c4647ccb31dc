/*
 * Binds one Level to a checkbox labelled with levelName and checked from curCheckBox, then reports
 * later toggles to FrReagentEdit as addLevel or removeLevel.
 */
package id.web.aplikasi.appqc.ui.reagent

import android.view.View
import android.widget.CheckBox

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvViewHolder
import id.web.aplikasi.appqc.model.Level

class VhLevel(view: View): BaseRvViewHolder<Level>(view) {

    /**
     * Set by AdpLevel when it creates the holder. A toggle before that would throw.
     */
    lateinit var fragment: FrReagentEdit

    override fun onBind(item: Level, isLast: Boolean) {
        vhView?.let { v ->
            v.findViewById<CheckBox>(R.id.reagent_edit_level_choice_cb).text = vhItem?.levelName
            // Only the exact value "Y" checks the box. A null item or any other value leaves it
            // unchecked.
            if (vhItem?.curCheckBox == "Y") {
                v.findViewById<CheckBox>(R.id.reagent_edit_level_choice_cb).isChecked = true
            } else {
                v.findViewById<CheckBox>(R.id.reagent_edit_level_choice_cb).isChecked = false
            }
            // The listener passes vhItem as read at toggle time, not the item parameter.
            v.findViewById<CheckBox>(R.id.reagent_edit_level_choice_cb).setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    fragment.addLevel(vhItem)
                } else {
                    fragment.removeLevel(vhItem)
                }

            }
        }
    }
}
