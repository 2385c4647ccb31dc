/*
 * Provides a form for creating or updating one user. It shares UserViewModel with its host
 * activity: the user to edit arrives through `selected`, and the list is refreshed afterward by
 * posting to `query`. onViewCreated first wires the save and cancel buttons, then starts the
 * observers. The level lookup fills the level spinner. Each `selected` emission copies the user
 * into cur_user, fills the fields and loads parent candidates for that user's level. Save
 * validates the fields, passes the password through md5() and calls edit or add depending on
 * isEdit, then posts App.LAST_QUERY and navigates back.
 */
package id.web.aplikasi.appqc.ui.user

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
import id.web.aplikasi.appqc.base.md5
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.User
import id.web.aplikasi.appqc.viewmodel.UserViewModel
import org.koin.android.architecture.ext.sharedViewModel

class FrUserEdit : Fragment() {

    /**
     * Koin's sharedViewModel() scopes the ViewModel to the activity, so this form and any other
     * fragment of that activity see the same `selected` and `query` LiveData.
     */
    val userViewModel: UserViewModel by sharedViewModel()
    var alertDialogPb: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.user_edit, container, false)
        setHasOptionsMenu(true)
        return v
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupButton()
        observe()
    }
    /**
     * Decides whether a valid save calls userViewModel.edit or userViewModel.add.
     */
    var isEdit = true
    /**
     * Set only when `selected` emits a non-null user; until then the save button does nothing
     * because its handler is wrapped in cur_user?.let.
     */
    var cur_user: User? = null

    private fun setupButton() {
        view!!.findViewById<LinearLayout>(R.id.user_edit_cancel).setOnClickListener {
            activity?.let {
                it.onBackPressed()
            }
        }
        view!!.findViewById<LinearLayout>(R.id.user_edit_save).setOnClickListener {
            cur_user?.let {
                // Checks run in order: name, login, level, password, then password match. The
                // first failure shows a dialog and returns from the click listener. Name and login
                // are copied into cur_user as soon as each passes, before the later checks run.
                if (view!!.findViewById<EditText>(R.id.user_edit_name).text.toString() == "") {
                    alertDialogOk("Please fill Name")
                    return@setOnClickListener
                }
                it.userName = view!!.findViewById<EditText>(R.id.user_edit_name).text.toString()
                if (view!!.findViewById<EditText>(R.id.user_edit_login).text.toString() == "") {
                    alertDialogOk("Please fill Login")
                    return@setOnClickListener
                }
                it.userLogin = view!!.findViewById<EditText>(R.id.user_edit_login).text.toString()
                // A level ID of 0 counts as no level chosen; the level spinner's item listener is
                // what sets a real ID.
                if (it.userUserLevelID == 0) {
                    alertDialogOk("Please select user level")
                    return@setOnClickListener
                }
                if (view!!.findViewById<EditText>(R.id.user_edit_password).text.toString() == "") {
                    alertDialogOk("Please fill password")
                    return@setOnClickListener
                }
                // The two password fields are compared as typed, before md5() is applied to the
                // stored value.
                if (view!!.findViewById<EditText>(R.id.user_edit_password).text.toString() !=
                    view!!.findViewById<EditText>(R.id.user_edit_re_password).text.toString()) {
                    alertDialogOk("Password not match")
                    return@setOnClickListener
                }
                it.userPassword = view!!.findViewById<EditText>(R.id.user_edit_password).text.toString().md5()
                if (isEdit)
                    // Observing with `this` ties the result to the fragment's lifecycle, so the
                    // callback stops once the fragment is destroyed.
                    userViewModel.edit(it).observe(this, Observer { res ->
                        res.processResult("", alertDialogPb, { toast(it) }, {
                            toast("User Updated")
                            // Re-posting the last query makes any observer of the shared `query`
                            // reload, so the list reflects the saved user.
                            userViewModel.query.postValue(App.LAST_QUERY)
                            activity?.let {
                                it.onBackPressed()
                            }
                        })
                    })
                else
                    userViewModel.add(it).observe(this, Observer { res ->
                        res.processResult("", alertDialogPb, { toast(it) }, {
                            toast("User Added")
                            userViewModel.query.postValue(App.LAST_QUERY)
                            activity?.let {
                                it.onBackPressed()
                            }
                        })
                    })
            }
        }
    }

    /**
     * Each adapter is assigned in the same block that calls setAdapter on its spinner, so a
     * spinner offers items to click only after its adapter here exists.
     */
    lateinit var adpLookupLevel: AdpLookupLevel
    lateinit var adpLookupParent: AdpLookupParent

    private fun observe() {
        // Loads the level list once for each view creation; a null list leaves the level spinner
        // without an adapter.
        userViewModel.lookupLevel("").observe(this, Observer { res ->
            res.processResult("", alertDialogPb, { toast(it) }, { levels ->
                if (levels != null) {
                    context?.let { ctx ->
                        adpLookupLevel = AdpLookupLevel(ctx, levels)
                        view!!.findViewById<BetterSpinner>(R.id.user_edit_level).setAdapter(adpLookupLevel)
                    }
                    true
                } else
                    null
            })
        })
        // Each non-null emission rebinds every field, starts a new parent lookup and replaces both
        // spinner item listeners.
        userViewModel.selected.observe(this, Observer { user ->
            user?.let {
                cur_user = it
                view!!.findViewById<EditText>(R.id.user_edit_name).setText(it.userName)
                view!!.findViewById<EditText>(R.id.user_edit_login).setText(it.userLogin)
                view!!.findViewById<BetterSpinner>(R.id.user_edit_level).setText(it.userLevelName)
                view!!.findViewById<BetterSpinner>(R.id.user_edit_parent).setText(it.parentName)
                view!!.findViewById<EditText>(R.id.user_edit_password).setText(it.userPassword)
                view!!.findViewById<EditText>(R.id.user_edit_re_password).setText(it.userPassword)
                // Parent candidates depend on both the user's current level and the user's own ID.
                userViewModel.lookupParent(it.userUserLevelID, it.userID).observe(this, Observer { res ->
                    res.processResult("", alertDialogPb, { toast(it) }, { parents ->
                        if (parents != null) {
                            context?.let { ctx ->
                                adpLookupParent = AdpLookupParent(ctx, parents)
                                view!!.findViewById<BetterSpinner>(R.id.user_edit_parent).setAdapter(adpLookupParent)
                            }
                            true
                        }
                        else
                            null
                    })
                })

                // Choosing a level stores its ID and name in cur_user and reloads the parent list
                // for that level. The parent already stored in cur_user is left as it was.
                view!!.findViewById<BetterSpinner>(R.id.user_edit_level)
                    .setOnItemClickListener { _, _, position, _ ->
                        val level = adpLookupLevel.getItem(position)
                        cur_user?.userUserLevelID = level.userLevelID
                        cur_user?.userLevelName = level.userLevelName
                        userViewModel.lookupParent(level.userLevelID, cur_user?.userID).observe(this, Observer { res ->
                            res.processResult("", alertDialogPb, { toast(it) }, { parents ->
                                if (parents != null) {
                                    context?.let { ctx ->
                                        adpLookupParent = AdpLookupParent(ctx, parents)
                                        view!!.findViewById<BetterSpinner>(R.id.user_edit_parent).setAdapter(adpLookupParent)
                                    }
                                    true
                                }
                                else
                                    null
                            })
                        })
                    }

                // Choosing a parent stores that entry's userID as userParentID and its userName as
                // parentName.
                view!!.findViewById<BetterSpinner>(R.id.user_edit_parent)
                    .setOnItemClickListener { _, _, position, _ ->
                        val parent = adpLookupParent.getItem(position)
                        cur_user?.let {
                            it.userParentID = parent.userID
                            it.parentName = parent.userName
                        }
                    }
            }
        })
    }
}
