/*
 * Shows the reagent list and opens the editor for a new reagent. Once the layout exists,
 * onViewCreated wires the add button, builds the RecyclerView with an AdpReagent, then observes
 * the list LiveData of a ReagentViewModel shared through the activity. Each emitted resource goes
 * to processResult along with a loading text, the dialog field, a callback that toasts messages
 * and a callback that loads the payload into the adapter. The add button puts an empty Reagent
 * into the shared edited value and swaps in FrReagentEdit with isEdit false.
 */
package id.web.aplikasi.appqc.ui.reagent

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Reagent
import id.web.aplikasi.appqc.viewmodel.ReagentViewModel

import org.koin.android.architecture.ext.sharedViewModel

class FrReagent: Fragment() {
    /**
     * Taken from the activity's scope, so the editor fragment opened from here sees the same
     * edited and list values.
     */
    val reagentViewModel: ReagentViewModel by sharedViewModel()
    var alertDialogPb: AlertDialog? = null
    lateinit var adpReagent: AdpReagent

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.reagent, container, false)
        setHasOptionsMenu(true)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These steps use view!!, which is set only after onCreateView returns. setupList must
        // come before observeModel, because the observer reads the lateinit adpReagent.
        setupButton()
        setupList()
        observeModel()
    }

    private fun observeModel() {
        reagentViewModel.list.observe(viewLifecycleOwner, Observer { resource ->
            resource.processResult(
                "Loading reagent",
                alertDialogPb,
                { message ->
                    toast(message)
                },
                { payload ->
                    payload?.let {
                        // A null payload skips this, so let yields null instead of true.
                        adpReagent.setDataSource(it)
                        true
                    }
                }
            )
        })
    }

    private fun setupList() {
        val llm = LinearLayoutManager(context)
        llm.orientation = LinearLayoutManager.VERTICAL
        view!!.findViewById<RecyclerView>(R.id.reagent_list).layoutManager = llm
        adpReagent = AdpReagent(this)
        view!!.findViewById<RecyclerView>(R.id.reagent_list).adapter = adpReagent
    }

    private fun setupButton() {
        view!!.findViewById<FloatingActionButton>(R.id.reagent_fab).setOnClickListener {
            val frAdd = FrReagentEdit().apply {
                isEdit = false
            }
            // postValue delivers the empty Reagent later on the main thread, not at once.
            reagentViewModel.edited.postValue(Reagent())
            activity?.let {
                it.supportFragmentManager?.let {
                    // The editor replaces the content of a1_main_frame and is put on the back
                    // stack, so Back returns to this list.
                    it.beginTransaction()?.replace(R.id.a1_main_frame, frAdd)?.addToBackStack(
                        "fragmentReagentAdd")?.commit()
                }
            }
        }
    }

}
