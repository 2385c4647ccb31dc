/*
 * A RecyclerView view holder for one Instrument row. onBind writes the name, catalog number and
 * serial, sets the card's bottom margin based on whether the row is last, and wires the delete and
 * edit buttons. Both buttons work through the owning FrInstrument, so setMyFragment must be called
 * before onBind. Delete asks for confirmation, calls the view model's delete and re-posts the last
 * query. Edit puts the item into the shared selected LiveData and opens FrInstrumentEdit in edit
 * mode.
 */
package id.web.aplikasi.appqc.ui.instrument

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
import id.web.aplikasi.appqc.model.Instrument

class VhInstrument(view: View) : BaseRvViewHolder<Instrument>(view) {
    var alertDialogPb: AlertDialog? = null
    lateinit var fragment: FrInstrument
    override fun onBind(item: Instrument, isLast: Boolean) {
        vhView?.let {
            it.findViewById<TextView>(R.id.instrument_row_fld_name).text = item.instrumentName
            it.findViewById<TextView>(R.id.instrument_row_fld_catalog_no).text = item.instrumentCatalogNo
            it.findViewById<TextView>(R.id.instrument_row_fld_sn).text = item.instrumentSN


            val cardView = it.findViewById<CardView>(R.id.instrument_row_cardview)
            cardView.bottomMargin(isLast)
            // Listeners are set again on every bind, replacing the old ones, so they always refer
            // to the item currently shown in the row.
            setupButton(it, item)
        }
    }

    private fun setupButton(v: View, item: Instrument) {
        v.findViewById<LinearLayout>(R.id.instrument_row_footer_delete).setOnClickListener {
            fragment.alertDialogOkCancel("Delete ${item.instrumentName}?") { ok ->
                if (ok) {
                    // The fragment is the lifecycle owner because a view holder has none.
                    fragment.instrumentViewModel.delete(item).observe(fragment, Observer<Resource<String>> {
                        processResult(it, "Deleting ${item.instrumentName}", alertDialogPb,
                                { ret -> fragment.toast(ret) },
                                { ret -> fragment.instrumentViewModel.query.postValue(App.LAST_QUERY) }
                        )
                    })

                }
            }
        }
        v.findViewById<LinearLayout>(R.id.instrument_row_footer_edit).setOnClickListener {
            // postValue updates selected asynchronously; FrInstrumentEdit observes selected once
            // its view exists, and LiveData then delivers the latest value.
            fragment.instrumentViewModel.selected.postValue(item)
            val frEdit = FrInstrumentEdit()
            frEdit.isEdit = true
            // Replaces the content of a1_main_frame and adds the change to the back stack, so
            // onBackPressed in FrInstrumentEdit returns to the list.
            fragment?.activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.a1_main_frame, frEdit)?.addToBackStack("fragmentInstrumentEdit")?.commit()
        }
    }

    /**
     * Call this before onBind, since the lateinit fragment is read when the buttons are clicked.
     */
    fun setMyFragment(frm: FrInstrument) {
        fragment = frm
    }
}
