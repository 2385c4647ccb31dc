/*
 * A form fragment that edits an existing Instrument or creates a new one, depending on isEdit. In
 * edit mode it fills three text fields from the shared view model's selected value; in add mode it
 * fills them from a new Instrument(). On save it checks the name, copies the fields into
 * cur_instrument, then calls edit or add on the view model and observes the LiveData that call
 * returns. The result goes through processResult, whose second callback posts to query and goes
 * back. Cancel just goes back.
 */
package id.web.aplikasi.appqc.ui.instrument

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.base.alertDialogOk
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Instrument
import id.web.aplikasi.appqc.viewmodel.InstrumentViewModel
import org.koin.android.architecture.ext.sharedViewModel

class FrInstrumentEdit : Fragment() {
    /**
     * Set in observeModel, from selected in edit mode or from a new Instrument in add mode; save
     * writes into this same object before passing it to the view model.
     */
    lateinit var cur_instrument: Instrument
    /**
     * Passed to processResult but never assigned in this class, so it stays null unless set from
     * outside.
     */
    var alertDialogPb: AlertDialog? = null
    // Shared with the activity so the item selected in the list is visible here
    val instrumentViewModel: InstrumentViewModel by sharedViewModel()
    /**
     * Read in onViewCreated and again on each save click, so it must be set before the fragment's
     * view is created; VhInstrument sets it right after construction.
     */
    var isEdit: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.instrument_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both steps need the inflated view, so they run here rather than in onCreateView; in add
        // mode observeModel also gives cur_instrument its value.
        observeModel()
        setupButton()
    }

    private fun observeModel() {
        if (isEdit) {
            // Each new selected value replaces cur_instrument and overwrites all three fields,
            // including any text already typed.
            instrumentViewModel.selected.observe(this, Observer {
                if (it != null) {
                    cur_instrument = it
                    view!!.findViewById<EditText>(R.id.instrument_edit_name).setText(cur_instrument.instrumentName)
                    view!!.findViewById<EditText>(R.id.instrument_edit_catalog).setText(cur_instrument.instrumentCatalogNo)
                    view!!.findViewById<EditText>(R.id.instrument_edit_sn).setText(cur_instrument.instrumentSN)
                }
            })
        } else {
            cur_instrument = Instrument()
            view!!.findViewById<EditText>(R.id.instrument_edit_name).setText(cur_instrument.instrumentName)
            view!!.findViewById<EditText>(R.id.instrument_edit_catalog).setText(cur_instrument.instrumentCatalogNo)
            view!!.findViewById<EditText>(R.id.instrument_edit_sn).setText(cur_instrument.instrumentSN)
        }
    }

    private fun setupButton() {
        view!!.findViewById<LinearLayout>(R.id.instrument_edit_cancel).setOnClickListener {
            activity?.onBackPressed()
        }
        view!!.findViewById<LinearLayout>(R.id.instrument_edit_save).setOnClickListener {
            // Only the name is required, and only an exactly empty string is rejected, so a name
            // made of spaces passes; catalog number and serial may stay empty.
            if (view!!.findViewById<EditText>(R.id.instrument_edit_name).text.toString() == "") {
                alertDialogOk("Please fill name")
                return@setOnClickListener
            }
            // The fields are copied before the edit/add branch, so both branches send the same
            // updated object.
            cur_instrument.instrumentName = view!!.findViewById<EditText>(R.id.instrument_edit_name).text.toString()
            cur_instrument.instrumentCatalogNo = view!!.findViewById<EditText>(R.id.instrument_edit_catalog).text.toString()
            cur_instrument.instrumentSN = view!!.findViewById<EditText>(R.id.instrument_edit_sn).text.toString()

            if (isEdit) {
                // Each save click gets a new LiveData from edit and attaches a new observer tied
                // to this fragment's lifecycle.
                instrumentViewModel.edit(cur_instrument).observe(this, Observer<Resource<String>> { res ->
                    processResult(res, "Edit instrument", alertDialogPb,
                            { it -> toast(it) },
                            { it ->
                                toast("Instrument editted")
                                // Re-posts App.LAST_QUERY to query so its observers get a fresh
                                // value before the fragment goes back.
                                instrumentViewModel.query.postValue(App.LAST_QUERY)
                                activity?.onBackPressed()
                            })
                })
            } else {
                instrumentViewModel.add(cur_instrument).observe(this, Observer<Resource<String>> { res ->
                    processResult(res, "Add instrument.", alertDialogPb,
                            { it -> toast(it) },
                            { it ->
                                toast("Instrument saved.")
                                // After an add, an empty string is posted instead of
                                // App.LAST_QUERY.
                                instrumentViewModel.query.postValue("")
                                activity?.onBackPressed()
                            })
                })
            }
        }
    }
}
