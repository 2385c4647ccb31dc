/*
 * Shows a one-field form for a GroupPx name and saves it, either as an edit or as a new record,
 * through the GroupPxViewModel it shares with the activity. The opener sets isEdit before the view
 * is created. In edit mode the form fills from the model's selected item; otherwise it starts
 * blank with a new GroupPx. Saving copies the text into groupPx, observes the LiveData returned by
 * edit or add, and on success goes back and posts a new value to the model's query.
 */
package id.web.aplikasi.appqc.ui.groupPx

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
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
import id.web.aplikasi.appqc.model.GroupPx
import id.web.aplikasi.appqc.viewmodel.GroupPxViewModel
import org.koin.android.architecture.ext.sharedViewModel

class FrGroupPxEdit : Fragment() {

    // shared with the hosting activity so the list and edit screens see the same state
    val groupPxViewModel : GroupPxViewModel by sharedViewModel()
    /**
     * Holds the record being saved. It is assigned from the selection in edit mode or as a fresh
     * GroupPx in add mode, and reading it before either happens throws.
     */
    lateinit var groupPx: GroupPx
    /**
     * Defaults to edit mode, so an opener must set it to false before the view is created to take
     * the add path.
     */
    var isEdit = true
    var alertDialogPb: android.support.v7.app.AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.group_px_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // These calls sit in onViewCreated because both helpers read view!!, which is only
        // non-null once onCreateView has returned.
        setupButton()
        observeModel()

    }

    private fun observeModel() {
        // Only the edit mode takes the selection, which stays in the model after an edit.
        if (isEdit) {
            // The observer is tied to this fragment, and LiveData hands its latest value to a new
            // observer, so an item posted just before this screen opened still fills the field. A
            // null item clears the field but keeps the previous groupPx.
            groupPxViewModel.selected.observe(this, Observer { item ->
                if (item != null) {
                    groupPx = item
                }
                view!!.findViewById<EditText>(R.id.group_px_edit_name).setText(item?.groupPxName)
            })
        }
        if (!isEdit) {
            view!!.findViewById<EditText>(R.id.group_px_edit_name).setText("")
            groupPx = GroupPx()
        }
    }

    private fun setupButton() {

        view!!.findViewById<LinearLayout>(R.id.group_px_edit_cancel).setOnClickListener {
            activity?.onBackPressed()
        }
        view!!.findViewById<LinearLayout>(R.id.group_px_edit_save).setOnClickListener {
            // Only an exactly empty string is rejected; a name made of spaces such as "  " passes
            // and is saved as it is.
            if (view!!.findViewById<EditText>(R.id.group_px_edit_name).text.toString() == "") {
                alertDialogOk("Please Fill the Group Test Name")
                return@setOnClickListener
            }
            groupPx.groupPxName = view!!.findViewById<EditText>(R.id.group_px_edit_name).text.toString()
            doSave(groupPx)
        }

    }

    private fun doSave(groupPx : GroupPx) {
        if (isEdit) {
            // Each save click observes a new LiveData returned by edit, scoped to this fragment's
            // lifecycle.
            groupPxViewModel.edit(groupPx).observe(this, android.arch.lifecycle.Observer<Resource<String>> { res ->
                val msgProc = "Saving ${groupPx.groupPxName}"
                processResult(res, msgProc, alertDialogPb,
                    { err -> toast("Err $err")},
                    { data ->
                        toast("${groupPx.groupPxName} saved.")
                        // The model is shared with the activity, so the query posted after going
                        // back still reaches the list.
                        activity?.onBackPressed()

                        groupPxViewModel.query.postValue(App.LAST_QUERY)

                    })
            })

        } else {

            groupPxViewModel.add(groupPx).observe(this, android.arch.lifecycle.Observer<Resource<String>> { res ->
                val msgProc = "Adding ${groupPx.groupPxName}"
                processResult(res, msgProc, alertDialogPb,
                    { err -> toast("Err $err")},
                    { data ->
                        toast("${groupPx.groupPxName} added.")
                        activity?.onBackPressed()

                        // After an add, query is set to a blank string instead of App.LAST_QUERY.
                        groupPxViewModel.query.postValue("")

                    })
            })


        }
    }


}
