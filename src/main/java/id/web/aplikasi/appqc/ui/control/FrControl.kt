/*
 * Shows the list of Control records and opens an editor for adding a new one. After inflation,
 * onViewCreated wires the add button, observes the control list, then builds the RecyclerView
 * adapter. Each list result passes through processResult, and data it delivers replaces the
 * adapter's rows. Both view models are shared with the host activity, so the editor reads the same
 * selected value.
 */
package id.web.aplikasi.appqc.ui.control

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Control
import id.web.aplikasi.appqc.viewmodel.ControlViewModel
import id.web.aplikasi.appqc.viewmodel.ReagentViewModel

import kotlinx.android.synthetic.main.control.view.*

import org.koin.android.architecture.ext.sharedViewModel

class FrControl : Fragment(){

    var alertDialogPb: AlertDialog? = null

    lateinit var adpControl: AdpControl
    lateinit var adpLkReagent: AdpLkReagent

    val controlViewModel: ControlViewModel by sharedViewModel()
    val reagentViewModel: ReagentViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val viewRoot = inflater.inflate(R.layout.control, container,false)
        setHasOptionsMenu(true)
        return viewRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupButton()
        // Observing before setupList creates adpControl works because LiveData delivers values
        // only once the view lifecycle is started, which comes later.
        observeModel()
        setupList()

    }

    private fun setupList() {

        val llm = LinearLayoutManager(context)
        llm.orientation = LinearLayoutManager.VERTICAL
        view!!.control_list.layoutManager = llm
        adpControl = AdpControl(this)
        view!!.control_list.adapter = adpControl

    }

    private fun observeModel() {
        controlViewModel.list.observe(viewLifecycleOwner, Observer {
            it.processResult(
                    "",
                    alertDialogPb,
                    { toast(it) },
                    {data ->
                        data?.let { adpControl.setDataSource(it) }
                        true
                    }
            )

        })

    }

    private fun setupButton() {

        view!!.control_fab.setOnClickListener {
            // An empty Control becomes the selection the editor starts from; postValue applies it
            // asynchronously on the main thread.
            controlViewModel.selected.postValue(Control())
            val frControlEdit = FrControlEdit()
            frControlEdit.isEdit = false
            // Replacing the main frame and adding the transaction to the back stack lets Back
            // return to this list.
            activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.a1_main_frame, frControlEdit)
                    ?.addToBackStack("fragmentControlEdit")
                    ?.commit()
        }

    }

}
