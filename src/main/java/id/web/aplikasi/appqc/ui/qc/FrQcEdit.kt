/*
 * Lists QC runs for one control and starts a new run for it. onViewCreated wires the control
 * picker and FAB, then the observers, then the RecyclerView. A control comes either from the
 * shared selectedControl or from a pick in the autocomplete field. Either way it lands in
 * curControl, which the FAB turns into a new Qc with one empty level per control level. That Qc is
 * posted to the shared selected value before FrQcValue opens in add mode. Runs posted to the
 * shared list are shown through AdpQc.
 */
package id.web.aplikasi.appqc.ui.qc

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
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.alertDialogOk
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.model.Control
import id.web.aplikasi.appqc.model.Qc
import id.web.aplikasi.appqc.model.QcLevel
import id.web.aplikasi.appqc.viewmodel.QcViewModel

import org.koin.android.architecture.ext.sharedViewModel

class FrQcEdit : Fragment() {
        /**
         * Koin's sharedViewModel scopes this to the activity, so FrQcValue and other fragments
         * read and write the same selected and selectedControl values.
         */
        val qcViewModel: QcViewModel by sharedViewModel()
        lateinit var adpQc: AdpQc
        lateinit var adpAcControl:AdpAcControl
        var curControl = Control()
        /**
         * Read once in observeModel to decide whether the control field is editable, so it must be
         * set before the view is created.
         */
        var isEdit=true
        /**
         * Handed to processResult as its dialog; nothing in this class assigns it.
         */
        var alertDialogPb:AlertDialog?=null

        override fun onCreateView(
                inflater: LayoutInflater,
                container: ViewGroup?,
                savedInstanceState: Bundle?
        ): View? {
                // attachToRoot is false because the fragment manager adds the view to container
                // itself.
                return inflater.inflate(R.layout.qc_edit,container,false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)
                setupButton()
                observeModel()
                setupList()
        }

        /**
         * observeModel runs before this, but LiveData only delivers once the view lifecycle is
         * started, by which time adpQc exists.
         */
        private fun setupList() {
                adpQc=AdpQc(this)
                val llm = LinearLayoutManager(context)
                llm.orientation=LinearLayout.VERTICAL
                view!!.findViewById<RecyclerView>(R.id.qc_edit_list).layoutManager=llm
                view!!.findViewById<RecyclerView>(R.id.qc_edit_list).adapter=adpQc
        }

        private fun observeModel() {
                qcViewModel.list.observe(viewLifecycleOwner, Observer {
                        // The last lambda passes a non-null list to the adapter and returns true;
                        // a null payload makes it return null.
                        it.processResult("",alertDialogPb,{},{
                                if (it!=null){
                                        adpQc.setDataSource(it)
                                        true
                                } else null
                        })
                })
                // In edit mode the control cannot be changed. Until a control arrives or is picked,
                // curControl is an empty Control (id 0), so the FAB check below stops a run.
                if (isEdit){
                        view!!.findViewById<AutoCompleteTextView>(R.id.qc_edit_control_field).isEnabled=false
                }else{
                        view!!.findViewById<AutoCompleteTextView>(R.id.qc_edit_control_field).isEnabled=true
                        // In add mode the field starts blank, but if selectedControl already holds
                        // a control, the observer below replaces this empty value once the view
                        // starts.
                        curControl= Control()
                }
                qcViewModel.selectedControl.observe(viewLifecycleOwner, Observer {
                        if (it!=null){
                            curControl=it
                            // Hands the control's id to the shared model through queryQcControlID.
                            qcViewModel.queryQcControlID.postValue(curControl.controlID)
                            view!!.findViewById<AutoCompleteTextView>(R.id.qc_edit_control_field).setText(curControl.controlName)
                            view!!.findViewById<TextView>(R.id.qc_edit_px_name).setText(curControl.controlPxName)
                            view!!.findViewById<TextView>(R.id.qc_edit_reagent).setText(curControl.reagentName)
                        }
                })
        }

        private fun setupButton() {
            // Without a context neither the adapter nor the pick listener is set, but the FAB
            // below is still wired.
            if (context!=null){
                adpAcControl=AdpAcControl(context!!)
                view!!.findViewById<AutoCompleteTextView>(R.id.qc_edit_control_field).setAdapter(adpAcControl)
                view!!.findViewById<AutoCompleteTextView>(R.id.qc_edit_control_field).setOnItemClickListener { _, _, position, _ ->
                    val ctrl=adpAcControl.getItem(position)
                    curControl=ctrl
                    // Shared like a control row's pick: its runs load, and it stays chosen
                    // after FrQcValue.
                    qcViewModel.selectedControl.postValue(ctrl)
                    // Overwrites the text the field put in from the adapter with the control's
                    // name.
                    view!!.findViewById<AutoCompleteTextView>(R.id.qc_edit_control_field).setText(curControl.controlName)
                    view!!.findViewById<TextView>(R.id.qc_edit_px_name).setText(curControl.controlPxName)
                    view!!.findViewById<TextView>(R.id.qc_edit_reagent).setText(curControl.reagentName)
                }
            }
            view!!.findViewById<FloatingActionButton>(R.id.qc_edit_fab).setOnClickListener {

                    // curControl is non-null, so let only binds it to it.
                    curControl?.let { it ->
                        if (it.controlID<=0){
                                alertDialogOk("Please select Control")
                                return@setOnClickListener
                        }
                        val qc= Qc()
                        qc.qcControlID=it.controlID
                        // A control with two levels gives the Qc two QcLevel entries carrying each
                        // level's id and name, with no values yet.
                        for (lvl in curControl.level){
                            val qcLevel=QcLevel()
                            qcLevel.qcLevelLevelID=lvl.levelID
                            qcLevel.levelName=lvl.levelName
                            qc.level.add(qcLevel)
                        }
                        // postValue lands on the main thread later, so FrQcValue gets this Qc
                        // through the shared model rather than as an argument.
                        qcViewModel.selected.postValue(qc)
                        val frQcVal=FrQcValue()
                        frQcVal.isEdit=false
                        // With no activity nothing happens; otherwise the back stack entry lets
                        // Back return to this list.
                        activity?.supportFragmentManager
                                ?.beginTransaction()
                                ?.replace(R.id.a1_main_frame,frQcVal)
                                ?.addToBackStack("FrQcValAdd")
                                ?.commit()
                    }
                }
            }
    }
