/*
 * Edits an existing Level or adds a new one, using a name field and a group spinner. After the
 * view is created, the observers are set up first and the buttons are wired second. The level
 * emitted by levelViewModel.selected is kept in cur_level. Picking a group from the spinner and
 * pressing save both change that same object. Saving depends on cur_level having been set by that
 * observer before the button is tapped.
 */
package id.web.aplikasi.appqc.ui.level

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import com.weiwangcn.betterspinner.library.BetterSpinner

import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.alertDialogOk
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Level
import id.web.aplikasi.appqc.viewmodel.GroupPxViewModel
import id.web.aplikasi.appqc.viewmodel.LevelViewModel

import org.koin.android.architecture.ext.sharedViewModel

class FrLevelEdit : Fragment() {
    var alertDialogPb: AlertDialog? = null
    /**
     * Both view models come from Koin's sharedViewModel, so they are scoped to the host activity,
     * and the selection made on another screen is seen here.
     */
    val levelViewModel: LevelViewModel by sharedViewModel()
    val groupPxViewModel: GroupPxViewModel by sharedViewModel()
    lateinit var cur_level: Level
    /**
     * When true, the fields show the selected level and save calls edit. When false, the fields
     * are cleared and save calls add, but the selected object is still reused as cur_level.
     */
    var isEdit: Boolean = true
    lateinit var adpLookupPxGroup: AdpLookupPxGroup

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.level_edit, container, false)
        setHasOptionsMenu(true)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeModel()
        setupButton()
    }


    private fun observeModel() {
        levelViewModel.selected.observe(this, Observer {
            it?.let {
                cur_level = it
                if (isEdit) {
                    view!!.findViewById<EditText>(R.id.level_edit_name).setText(cur_level.levelName)
                    view!!.findViewById<BetterSpinner>(R.id.level_edit_group_px).setText(cur_level.groupPxName)
                } else {
                    view!!.findViewById<EditText>(R.id.level_edit_name).setText("")
                    view!!.findViewById<BetterSpinner>(R.id.level_edit_group_px).setText("")
                }
            }
        })

        // An empty query is posted before the list is observed. Each time the list emits, a new
        // adapter and click listener replace the old ones.
        groupPxViewModel.query.postValue("")
        groupPxViewModel.list.observe(this, Observer {
            processResult(it, "", alertDialogPb, { toast(it) }) {
                it?.let { l_gpx ->
                    context?.let {
                        adpLookupPxGroup = AdpLookupPxGroup(it, l_gpx)
                        view!!.findViewById<BetterSpinner>(R.id.level_edit_group_px).setAdapter(adpLookupPxGroup)
                        // Only the chosen group's id is stored on cur_level; the spinner shows the
                        // group's text.
                        view!!.findViewById<BetterSpinner>(R.id.level_edit_group_px).setOnItemClickListener { parent, view, position, id ->
                            val grp = adpLookupPxGroup.getItem(position)
                            cur_level.levelGroupPxID = grp.groupPxID
                        }
                    }

                }
                true
            }
        })

    }


    private fun setupButton() {

        view!!.findViewById<LinearLayout>(R.id.level_edit_cancel).setOnClickListener {
            activity?.onBackPressed()
        }

        view!!.findViewById<LinearLayout>(R.id.level_edit_save).setOnClickListener {
            // check if Name empty or not

            val nameField = view!!.findViewById<EditText>(R.id.level_edit_name)
            if (nameField.text.toString() == "") {
                alertDialogOk("Please fill in Name")
                return@setOnClickListener
            }

            // A group id of 0 counts as no group chosen. In add mode, cur_level keeps whatever id
            // the selected level carried until a group is picked.
            if (cur_level.levelGroupPxID == 0) {
                alertDialogOk("Please Select GroupPx")
                return@setOnClickListener
            }

            // The name is copied into cur_level only after both checks pass, so a rejected save
            // leaves the object unchanged.
            cur_level.levelName = view!!.findViewById<EditText>(R.id.level_edit_name).text.toString()

            if (isEdit) {
                // Each tap on save starts a new request and attaches a new observer to the
                // LiveData it returns.
                levelViewModel.edit(cur_level).observe(this, Observer {
                    processResult(it, "Saving Data", alertDialogPb, { toast(it) }) {
                        toast("Level Saved")
                        activity?.onBackPressed()
                        // App.LAST_QUERY is posted again after going back, so the level list
                        // reloads with the saved change.
                        levelViewModel.query.postValue(App.LAST_QUERY)
                    }
                })
            } else {
                levelViewModel.add(cur_level).observe(this, Observer {
                    processResult(it, "Add Level",alertDialogPb,{ toast(it)}){
                        toast("Level Added")
                        activity?.onBackPressed()
                        levelViewModel.query.postValue(App.LAST_QUERY)
                    }
                })
            }
        }

    }


}
