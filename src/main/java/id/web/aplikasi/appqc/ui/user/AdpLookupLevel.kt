/*
 * Supplies UserLevel entries to a lookup widget, each row showing the level name in the
 * spinner_gen layout's text view.
 */
package id.web.aplikasi.appqc.ui.user

import android.content.Context
import android.view.View
import android.widget.TextView
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseAcAdapter
import id.web.aplikasi.appqc.model.UserLevel

class AdpLookupLevel(ctx: Context, data: List<UserLevel>):
    BaseAcAdapter<UserLevel> (ctx, { data }) {
    override fun getViewId(): Int  = R.layout.spinner_gen
	override fun bindItem(v: View, position: Int) {
		val lvl: UserLevel = this.getItem(position)
		v.findViewById<TextView>(R.id.spinner_gen_text).apply {
			this.text = lvl.userLevelName
		}
	}
}
