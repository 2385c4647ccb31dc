/*
 * Binds one Reagent to a list row card and wires its delete and edit buttons to the owning
 * FrReagent. onBind fills the text fields and sets both click listeners anew on every bind, so a
 * recycled holder acts on the item it was last bound to. Delete goes through a confirmation
 * dialog, the view model's delete LiveData and processResult, then reloads the list by re-posting
 * App.LAST_QUERY. Edit hands the item to the view model and swaps in the edit screen.
 */
package id.web.aplikasi.appqc.ui.reagent

import android.arch.lifecycle.Observer
import android.support.v7.app.AlertDialog
import android.view.View
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvViewHolder
import id.web.aplikasi.appqc.base.alertDialogOkCancel
import id.web.aplikasi.appqc.base.bottomMargin
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Reagent
import kotlinx.android.synthetic.main.reagent_row.view.*

class VhReagent(view: View) : BaseRvViewHolder<Reagent>(view) {

    // Passed unchanged to processResult for each delete result; nothing in this class assigns it.
    var alertDialogPb: AlertDialog? = null
    // Must be set through setMyFragment before either button is clicked, because reading it
    // earlier throws UninitializedPropertyAccessException. onBind reads it only inside the click
    // listeners.
    lateinit var fragment: FrReagent

    override fun onBind(item: Reagent, isLast: Boolean) {

        vhView?.let { v ->

            v.reagent_row_fld_name.text = item.reagentName
            v.reagent_row_fld_methode.text = item.methodeName
            v.reagent_row_fld_instrument.text = item.instrumentName
            v.reagent_row_fld_group_px.text = item.groupPxName
            v.reagent_row_fld_exp_factory.text = item.reagentExpFactory
            v.reagent_row_fld_exp_open.text = item.reagentExpOpen
            v.reagent_row_fld_lot.text = item.reagentLot
            val lastUpdated = "last updated by ${item.userName} at ${item.reagentLastUpdated}"
            v.reagent_row_fld_lastUpdated.text = lastUpdated

            /**
             * Delete Modul
             */
            v.reagent_row_footer_delete.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    // Only an OK answer starts the delete. The result LiveData is observed with
                    // the fragment as lifecycle owner, and the success callback re-posts the last
                    // query so the list refreshes without the removed reagent.
                    fragment.alertDialogOkCancel("Delete ${item.reagentName}") { confirm ->
                        if (confirm) {
                            // User clicked OK button
                            fragment.reagentViewModel.delete(item)
                                .observe(fragment, Observer { result ->
                                    processResult(
                                        result,
                                        "Delete ${item.reagentName}?",
                                        alertDialogPb,
                                        { message ->
                                            fragment.toast(message)
                                        },
                                        { _ ->
                                            fragment.reagentViewModel
                                                .query.postValue(App.LAST_QUERY)
                                        }
                                    )
                                })
                        }
                    }
                }
            })
            /**
             * Edit Modul
             */
            v.reagent_row_footer_edit.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The item is posted to edited before the transaction so the edit screen can
                    // read it. isEdit = true marks that screen as editing, and the back stack
                    // entry lets Back return to this list.
                    fragment.reagentViewModel.edited.postValue(item)
                    fragment.activity
                        ?.supportFragmentManager
                        ?.beginTransaction()
                        ?.replace(
                            R.id.a1_main_frame,
                            FrReagentEdit().apply {
                                isEdit = true
                            }
                        )
                        ?.addToBackStack("fragmentReagentEdit")
                        ?.commit()
                }

            })

            val cv = v.reagent_row_cardview
            cv.bottomMargin(isLast)

        }

    }

    fun setMyFragment(fr: FrReagent) {
        fragment = fr
    }

}
