/*
 * Binds one Methode row in a RecyclerView, showing its name and last-update line and wiring the
 * delete and edit buttons. It reaches the owning FrMethode through the fragment field and uses
 * that fragment's MethodeViewModel. Delete asks for confirmation and, on success, reposts
 * App.LAST_QUERY so the list reloads. Edit posts the item to selected, then swaps an FrMethodeEdit
 * in edit mode into the main frame and adds it to the back stack.
 */
package id.web.aplikasi.appqc.ui.methode

import android.arch.lifecycle.Observer
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvViewHolder
import id.web.aplikasi.appqc.base.alertDialogOkCancel
import id.web.aplikasi.appqc.base.bottomMargin
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Methode

class VhMethode(view: View) : BaseRvViewHolder<Methode>(view) {
    /**
     * Read only inside the click handlers, so it must be assigned before the user taps delete or
     * edit.
     */
    lateinit var fragment: FrMethode
    var alertDialogPb: AlertDialog? = null


    /**
     * Listeners are set again on every bind, so each one acts on the item currently in this
     * recycled row.
     */
    override fun onBind(item : Methode, isLast: Boolean) {
        vhView?.also { view ->

            view.findViewById<TextView>(R.id.methode_row_fld_name).text = item.methodeName
            view.findViewById<TextView>(R.id.methode_row_fld_lastUpdated).text = "last updated by ${item.userName} at ${item.methodeLastUpdated}"
            // isLast goes to bottomMargin on the card.
            view.findViewById<CardView>(R.id.methode_row_cardview).bottomMargin(isLast)

            // btn delete
            view.findViewById<LinearLayout>(R.id.methode_row_footer_delete).setOnClickListener {
                fragment.alertDialogOkCancel("Delete ${item.methodeName}?") {
                    // The confirm callback gets true for OK, and only then is delete's LiveData
                    // observed with the fragment as owner.
                    if (it) fragment.methodeViewModel.delete(item).observe(fragment, Observer { it ->
                        processResult(it, "Delete ${item.methodeName}?", alertDialogPb,
                                { error ->
                                    fragment.toast(error)
                                },
                                {
                                    // Re-running the last query refreshes the list without the
                                    // deleted row.
                                    fragment.methodeViewModel.query.postValue(App.LAST_QUERY)
                                })
                    })
                }
            }

            // btn edit
            view.findViewById<LinearLayout>(R.id.methode_row_footer_edit).setOnClickListener {
                // postValue is asynchronous, but LiveData hands its latest value to new active
                // observers, so the edit screen still receives this item.
                fragment.methodeViewModel.selected.postValue(item)
                // fragment edit
                val fr = FrMethodeEdit()
                fr.isEdit = true

                // Putting the transaction on the back stack lets onBackPressed in the edit screen
                // return to this list.
                fragment.activity
                        ?.supportFragmentManager
                        ?.beginTransaction()
                        ?.replace(R.id.a1_main_frame,fr)
                        ?.addToBackStack("fragmentMethodeEdit")
                        ?.commit()
            }


        }

    }
}
