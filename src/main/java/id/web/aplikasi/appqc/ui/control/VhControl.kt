/*
 * Binds one Control to a recycler row: it fills the name, patient, reagent and last-updated text
 * and sets the card's bottom margin from whether the row is last. It also wires the edit and
 * delete footers. Edit publishes the item as the view model's selection, then opens FrControlEdit
 * in edit mode. Delete asks for confirmation, observes the delete result, and on success re-posts
 * App.LAST_QUERY to reload the list. `fragment` is lateinit and is read only inside the click
 * handlers, so it must be assigned before a footer is tapped.
 */
package id.web.aplikasi.appqc.ui.control

import android.arch.lifecycle.Observer
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvViewHolder
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.base.alertDialogOkCancel
import id.web.aplikasi.appqc.base.bottomMargin
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Control

class VhControl(view: View) : BaseRvViewHolder<Control>(view) {
    var alertDialogPb: AlertDialog? = null
    lateinit var fragment: FrControl

    override fun onBind(item: Control, isLast: Boolean) {
        vhView?.also { v ->
            v.findViewById<TextView>(R.id.control_row_fld_name).text = item.controlName
            v.findViewById<TextView>(R.id.control_row_fld_pxName).text = item.controlPxName
            v.findViewById<TextView>(R.id.control_row_fld_reagent).text = item.reagentName
            val last_updated = "Last Updated on ${item.controlLastUpdated} by ${item.userName}"
            v.findViewById<TextView>(R.id.control_row_fld_lastUpdated).text = last_updated

            val cardView = v.findViewById<CardView>(R.id.control_row_cardview)
            cardView.bottomMargin(isLast)

            v.findViewById<LinearLayout>(R.id.control_row_footer_edit).setOnClickListener {
                // postValue delivers the selection later on the main thread, not at once, so it is
                // queued before the edit fragment is created and shown.
                fragment.controlViewModel.selected.postValue(item)
                val fr = FrControlEdit()
                fr.isEdit = true
                // Replacing the main frame and adding to the back stack lets Back return to this
                // list.
                fragment.activity
                        ?.supportFragmentManager
                        ?.beginTransaction()
                        ?.replace(R.id.a1_main_frame, fr)
                        ?.addToBackStack("fragmentControlAdd")
                        ?.commit()
            }

            v.findViewById<LinearLayout>(R.id.control_row_footer_delete).setOnClickListener {
                fragment.alertDialogOkCancel("Delete ${item.controlName}?") {
                    // The callback's Boolean is true only on confirmation, so cancelling leaves
                    // the item untouched.
                    if (it) {
                        // Each confirmed delete adds a new observer tied to the fragment's
                        // lifecycle.
                        fragment.controlViewModel.delete(item)
                                .observe(fragment,
                                        Observer<Resource<String>> { res ->
                                            processResult<String>(res, "", alertDialogPb,
                                                    {
                                                        fragment.toast(it)
                                                    },
                                                    {
                                                        fragment.toast("Control deleted")
                                                        // Re-posting the last search term makes the view
                                                        // model query again, so the deleted row disappears
                                                        // while the user's filter is kept.
                                                        fragment.controlViewModel.query.postValue(App.LAST_QUERY)
                                                    })
                                        })
                    }
                }
            }
        }
    }
}
