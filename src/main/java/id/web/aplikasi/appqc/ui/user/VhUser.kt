/*
 * Binds one user row. It fills the name, login, level, parent and last-update texts, and sets the
 * card's bottom margin according to whether the row is last. The delete footer asks for
 * confirmation, calls delete on the shared view model and observes the result. On success it shows
 * a toast and posts App.LAST_QUERY to the view model's query. The edit footer posts this row's
 * user as the selection and then swaps in FrUserEdit.
 */
package id.web.aplikasi.appqc.ui.user

import android.arch.lifecycle.Observer
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvViewHolder
import id.web.aplikasi.appqc.base.alertDialogOkCancel
import id.web.aplikasi.appqc.base.bottomMargin
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.User

class VhUser(view: View): BaseRvViewHolder<User>(view) {
	/**
	 * Must be set before a footer is clicked; AdpUser sets it when the holder is created, and an
	 * unset value throws on access.
	 */
	lateinit var fragment: FrUser
	var alertDialogPb: AlertDialog? = null
	override fun onBind(item: User, isLast: Boolean) {
		// If vhView is null, nothing is bound.
		vhView?.let {v->
			v.findViewById<TextView>(R.id.user_row_fld_name).apply {
				this.setText(item.userName)
			}
			v.findViewById<TextView>(R.id.user_row_fld_login).apply {
				this.setText(item.userLogin)
			}
			v.findViewById<TextView>(R.id.user_row_fld_level).apply {
				this.text = item.userLevelName
			}
			v.findViewById<TextView>(R.id.user_row_fld_parent).apply {
				this.text = item.parentName
			}
			v.findViewById<CardView>(R.id.user_row_cardview).also {
				it.bottomMargin(isLast)
			}
			v.findViewById<TextView>(R.id.user_row_fld_lastUpdated).apply {
				this.text = "Last Updated by ${item.lastUpdateUserName} on ${item.userLastUpdated}"
			}
			v.findViewById<LinearLayout>(R.id.user_row_footer_delete).apply {
				setOnClickListener {
					// Nothing happens unless the dialog callback reports true.
					fragment.alertDialogOkCancel("Delete ${item.userName}?"){sure ->
						if (sure) {
							fragment.userViewModel.delete(item)
								.observe(fragment, Observer {
									it.processResult("", alertDialogPb,
										{ fragment.toast(it) },
										{
											fragment.toast("User Deleted")
											// Posting App.LAST_QUERY to query issues the last
											// query again after the deletion.
											fragment.userViewModel.query.postValue(App.LAST_QUERY)
										})
								})
						}
					}
				}
			}
			v.findViewById<LinearLayout>(R.id.user_row_footer_edit).apply {
				setOnClickListener {
					// The item is posted before the transaction; isEdit = true marks FrUserEdit as
					// editing rather than adding.
					fragment.userViewModel.selected.postValue(item)
					val fr = FrUserEdit().apply { isEdit = true }
					fragment.activity?.supportFragmentManager?.beginTransaction()
						?.replace(R.id.a1_main_frame, fr)
						?.addToBackStack("fragmentUserEdit")
						?.commit()
				}
			}

		}
	}

}
