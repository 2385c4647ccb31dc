/*
 * Lets the user create a Methode or rename an existing one, using a MethodeViewModel shared at
 * activity scope with the list rows. In onViewCreated the buttons are wired first, then the name
 * field is filled. In edit mode the name comes from the view model's selected LiveData; otherwise
 * a new empty Methode is used. Save rejects an empty name, copies the text into cur_methode and
 * calls edit or add. On success it pops back and posts to query so the list reloads.
 */
package id.web.aplikasi.appqc.ui.methode

import android.annotation.SuppressLint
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
import id.web.aplikasi.appqc.base.alertDialogOk
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Methode
import id.web.aplikasi.appqc.viewmodel.MethodeViewModel
import org.koin.android.architecture.ext.sharedViewModel

class FrMethodeEdit : Fragment() {

    /**
     * Koin's sharedViewModel scopes this to the activity, so the selected and query values set
     * from the list rows are the same objects read here.
     */
    val methodeViewModel : MethodeViewModel by sharedViewModel()
    /**
     * Handed to processResult on every save; this class never assigns it.
     */
    var alertDialogPb : AlertDialog? = null

    /**
     * Must be set before onViewCreated runs, because observeModel and the save click both branch
     * on it.
     */
    var isEdit = true
    /**
     * Assigned in observeModel; the save click writes the typed name into it before passing it to
     * the view model.
     */
    lateinit var cur_methode: Methode

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.methode_edit, container,false)
    }

    /**
     * The view exists here, so the view!! lookups in setupButton and observeModel find it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupButton()
        observeModel()
    }

    @SuppressLint("RestrictedApi")
    private fun observeModel() {
        if(isEdit) {
            // With the fragment as owner, the value posted by a row's edit button is delivered
            // once the fragment starts, and again on any later change.
            methodeViewModel.selected.observe(this@FrMethodeEdit, Observer { it ->
                it?.let {
                    it
                }?.also {
                    cur_methode = it
                }

                // Reads cur_methode rather than it, so a null value redisplays the previously
                // stored name.
                view!!.findViewById<EditText>(R.id.methode_edit_name).setText(cur_methode.methodeName)

            })
        }else {
            // Add mode starts from a default-constructed Methode; only its name is filled before
            // it is sent to add.
            cur_methode = Methode()
            view!!.findViewById<EditText>(R.id.methode_edit_name).setText("")
        }
    }

    private fun setupButton()
    {
        // btn cancel
        view!!.findViewById<LinearLayout>(R.id.methode_edit_cancel).setOnClickListener {
            activity?.onBackPressed()
        }

        // btn save
        view!!.findViewById<LinearLayout>(R.id.methode_edit_save).setOnClickListener {
            // Only an exactly empty string is rejected, so a name of spaces passes.
            if(view!!.findViewById<EditText>(R.id.methode_edit_name).text.toString() == "")
            {
                alertDialogOk("Please fill name")
                return@setOnClickListener
            }

            cur_methode.methodeName = view!!.findViewById<EditText>(R.id.methode_edit_name).text.toString()
            if(isEdit)
            {
                // Each click observes a new LiveData from edit, and processResult gets the error
                // toast and the success callback.
                methodeViewModel.edit(cur_methode).observe(this@FrMethodeEdit, android.arch.lifecycle.Observer { it ->
                    processResult(it,"Updating Methode",alertDialogPb,
                            { error ->
                                toast(error)
                            },
                            {
                                toast("Methode saved.")
                                activity?.onBackPressed()
                                // Reposting App.LAST_QUERY makes the list re-run its previous
                                // search, so the renamed entry shows up.
                                methodeViewModel.query.postValue(App.LAST_QUERY)
                            })
                })
            }else {
                methodeViewModel.add(cur_methode).observe(this@FrMethodeEdit, android.arch.lifecycle.Observer { it ->
                    processResult(it,"Adding Methode",alertDialogPb,
                            { error ->
                                toast(error)
                            },
                            {
                                toast("Methode saved.")
                                activity?.onBackPressed()
                                // After an add, query gets an empty string rather than LAST_QUERY.
                                methodeViewModel.query.postValue("")
                            })
                })
            }
        }

    }

}
