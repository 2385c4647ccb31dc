/*
 * Lists controls from the shared QcViewModel and opens the edit screen for a new control.
 * onViewCreated builds the adapter before it starts observing, because the observer writes into
 * adpQcControl. Each list_control emission goes through processResult, and a non-null list
 * replaces the adapter data. The floating button resets the shared selection and pushes FrQcEdit
 * into the main frame on the back stack.
 */
package id.web.aplikasi.appqc.ui.qc

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Control
import id.web.aplikasi.appqc.viewmodel.QcViewModel

import kotlinx.android.synthetic.main.qc.view.*

import org.koin.android.architecture.ext.sharedViewModel

class FrQc : Fragment() {

    /**
     * Resolved by Koin from the host activity, so other fragments using sharedViewModel see the
     * same selectedControl and list_control.
     */
    val qcViewModel: QcViewModel by sharedViewModel()
    lateinit var adpQcControl: AdpQcControl
    /**
     * Never assigned in this fragment, so processResult receives null here.
     */
    var alertDialogPb: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.qc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupList must run first: observeListener's callback uses the lateinit adpQcControl and
        // would throw if the adapter were still unset.
        setupList()
        observeListener()
        setupButton()
    }

    private fun setupButton() {
        view!!.qc_fab.setOnClickListener {
            // A blank Control is posted to the shared model so the edit screen starts empty.
            // isEdit = false opens it as a new entry.
            qcViewModel.selectedControl.postValue(Control())

            val frQcEdit=FrQcEdit()
            frQcEdit.isEdit = false
            // The safe calls make this a no-op when the fragment has no activity.
            activity?.supportFragmentManager?.beginTransaction()?.
                replace(R.id.a1_main_frame,frQcEdit)?.
                addToBackStack("frQcEdit")?.
                commit()

        }
    }

    private fun observeListener() {
        // Tying the observer to viewLifecycleOwner removes it when the view is destroyed, so
        // returning from the back stack does not stack duplicate observers.
        qcViewModel.list_control.observe(viewLifecycleOwner, Observer<Resource<List<Control>>> { result ->
            processResult(result, "", alertDialogPb, { msg -> toast(msg) }, { t ->
                t?.also {
                    // A null list leaves the adapter's previous data in place.
                    adpQcControl.setDataSource(t)
                }
                true
            })
        })
    }

    private fun setupList() {
        adpQcControl = AdpQcControl(this)
        val llm = LinearLayoutManager(context)
        llm.orientation = RecyclerView.VERTICAL

        view!!.qc_list.layoutManager = llm
        view!!.qc_list.adapter = adpQcControl
    }


}
