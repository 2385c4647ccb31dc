/*
 * Shows users in a vertical RecyclerView and opens FrUserEdit to add a user. When the view is
 * created, the list and its adapter are built first, then the add button, then the observer on
 * userViewModel.list. This order means results always arrive at an adapter that already exists.
 * The view model comes from Koin's sharedViewModel, so other fragments of the same activity get
 * the same instance and its selected and query values.
 */
package id.web.aplikasi.appqc.ui.user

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
import id.web.aplikasi.appqc.model.User
import id.web.aplikasi.appqc.viewmodel.UserViewModel
import org.koin.android.architecture.ext.sharedViewModel

class FrUser: Fragment() {
	val userViewModel : UserViewModel by sharedViewModel()
	lateinit var adpUser: AdpUser
	var alertDialogPb: AlertDialog? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val v = inflater.inflate(R.layout.user, container, false)
		setHasOptionsMenu(true)

		return v
	}


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		setupList()
		setupButton()
		observeModel()
	}

	private fun observeModel(){
		// The observer is tied to viewLifecycleOwner, so updates stop when the view is destroyed.
		// On success, a non-null list replaces the adapter's data, and a null list leaves it
		// unchanged.
		userViewModel.list.observe(viewLifecycleOwner, Observer {
			it.processResult(
				msg = "",
				dlg = alertDialogPb,
				ftoast = { toast(it) },
				fun_success = { it?.let { list -> adpUser.setDataSource(list); true } })
		})
	}

	private fun setupButton(){
		// view!! holds here because this runs from onViewCreated.
		view!!.findViewById<FloatingActionButton>(R.id.user_fab).apply {
			setOnClickListener {
				val fr = FrUserEdit().apply { isEdit = false }
				// A blank User is posted as the selection; isEdit = false marks the next screen as
				// adding.
				userViewModel.selected.postValue(User())
				activity?.supportFragmentManager?.let {
					// Replacing the main frame and adding the change to the back stack lets Back
					// return to this list.
					it.beginTransaction()?.replace(R.id.a1_main_frame, fr)?.addToBackStack("frUserAdd")?.commit()
				}
			}
		}
	}

	private fun setupList(){
		val llm = LinearLayoutManager(context)
		llm.orientation = LinearLayoutManager.VERTICAL
		view!!.findViewById<RecyclerView>(R.id.user_list).layoutManager = llm
		adpUser = AdpUser(this)
		view!!.findViewById<RecyclerView>(R.id.user_list).adapter = adpUser
	}
}
