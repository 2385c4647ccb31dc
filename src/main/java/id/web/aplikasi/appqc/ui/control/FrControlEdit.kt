/*
 * Shows a form for editing or adding a Control: its name, its test name and a reagent picked from
 * an autocomplete list. Both view models come from Koin's sharedViewModel, so other fragments of
 * the host activity share them. onViewCreated wires the buttons first, then observes the reagent
 * list to build the picker and the selected control to fill the fields. Save checks a working copy
 * and sends it to edit or add, then goes back and reruns the last control query.
 */
package id.web.aplikasi.appqc.ui.control

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.alertDialogOk
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Control
import id.web.aplikasi.appqc.viewmodel.ControlViewModel
import id.web.aplikasi.appqc.viewmodel.ReagentViewModel
import kotlinx.android.synthetic.main.control_edit.*
import org.koin.android.architecture.ext.sharedViewModel

class FrControlEdit : Fragment() {

    val controlViewModel: ControlViewModel by sharedViewModel()
    val reagentViewModel: ReagentViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.control_edit, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupButton()
        observeModel()
    }

    /**
     * Decides between the edit call and the add call on save. It starts true, so an add needs it
     * set to false before save.
     */
    var isEdit=true
    /**
     * Working copy made from the selected control. Save reads and writes only this copy.
     */
    var cur_control: Control?=null


    /**
     * Set only when a reagent list arrives while a context exists. The reagent picker's click
     * listener reads it.
     */
    lateinit var adpLkReagent: AdpLkReagent
    var alertDialogPb: AlertDialog?=null

    private fun observeModel() {
        reagentViewModel.query.postValue("")
        // The success lambda builds a new adapter from each non-null reagent list. A null list, or
        // a fragment with no context, keeps the previous adapter.
        reagentViewModel.list.observe(this,Observer{it.processResult("",alertDialogPb,
                msgToast@{
                    toast(it)
                },
                msg@{ reagents->
                    if (reagents!=null) {
                        val ctx=context
                        if (ctx!=null){
                            adpLkReagent=AdpLkReagent(ctx,reagents)
                            control_edit_reagent.setAdapter(adpLkReagent)
                        }
                    }
                    return@msg true
                })
        })

        controlViewModel.selected.observe(this, Observer{
            if (it!=null){
                // A copy, so an unsaved change does not show in the list's row
                cur_control=it.copy()
                control_edit_name.setText(it.controlName)
                control_edit_px_name.setText(it.controlPxName)
                // A reagent ID of 0 means no reagent is set, so the field keeps its text. Save
                // also treats 0 as not chosen.
                if (it.controlReagentID!=0)
                    control_edit_reagent.setText(it.reagentName)
                // Picking a reagent writes into cur_control, which save then reads.
                control_edit_reagent.setOnItemClickListener(AdapterView.OnItemClickListener { _, _, position, _ ->
                    val reagent=adpLkReagent.getItem(position)
                    cur_control?.controlReagentID=reagent.reagentID
                    cur_control?.reagentName=reagent.reagentName
                })

            }
        })
    }

    private fun setupButton() {
        control_edit_cancel.setOnClickListener{
            activity?.onBackPressed()
        }


        // Checks run in order: name, test name, reagent. Each failure shows a dialog and stops. A
        // name that already passed stays written to cur_control.
        control_edit_save.setOnClickListener{
            if (control_edit_name.text.toString()==""){
                alertDialogOk("Please fill control Name")
                return@setOnClickListener
            }
            cur_control?.controlName=control_edit_name.text.toString()
            if (control_edit_px_name.text.toString()==""){
                alertDialogOk("Please fill Test Name")
                return@setOnClickListener
            }
            cur_control?.controlPxName=control_edit_px_name.text.toString()

            if (cur_control?.controlReagentID==0){
                alertDialogOk("Please select reagent")
                return@setOnClickListener
            }

            // Both branches end the same way on success: a toast, going back, then posting
            // App.LAST_QUERY to controlViewModel.query so the list reruns its last search.
            if (isEdit){
                controlViewModel.edit(cur_control!!).observe(this,Observer { it.processResult("",alertDialogPb,
                        msgToast@{toast(it)}, msg@{ v->
                    toast("Control Updated")
                    activity?.onBackPressed()
                    controlViewModel.query.postValue(App.LAST_QUERY)
                })})
            }
            else {
                controlViewModel.add(cur_control!!).observe(this,Observer { it.processResult("",alertDialogPb,
                        msgToast@{toast(it)}, msg@{ v->
                    toast("Control Added")
                    activity?.onBackPressed()
                    controlViewModel.query.postValue(App.LAST_QUERY)
                })})
            }

        }
    }
}
