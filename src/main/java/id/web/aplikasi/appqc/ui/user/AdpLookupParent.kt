/*
 * Supplies User entries to a lookup widget, each row showing the user name in the same spinner_gen
 * layout that AdpLookupLevel uses.
 */
package id.web.aplikasi.appqc.ui.user

import android.content.Context
import android.view.View
import android.widget.TextView
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseAcAdapter
import id.web.aplikasi.appqc.model.User

class AdpLookupParent(ctx: Context, data: List<User>):
	BaseAcAdapter<User> (ctx, { data }) {
	override fun getViewId(): Int  = R.layout.spinner_gen
	override fun bindItem(v: View, position: Int) {
		// getItem(position) gives the User for the row view being filled.
		val user: User = this.getItem(position)
		v.findViewById<TextView>(R.id.spinner_gen_text).apply {
			this.text = user.userName
		}
	}
}
