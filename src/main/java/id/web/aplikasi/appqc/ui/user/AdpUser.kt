/*
 * Adapter for the user list that inflates user_row for each row.
 */
package id.web.aplikasi.appqc.ui.user

import android.view.View
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.User

class AdpUser(val fr: FrUser): BaseRvAdapter<User, VhUser>() {
    override fun getItemViewId(): Int  = R.layout.user_row
	/**
	 * Every new holder gets the owning FrUser, which its footer clicks rely on.
	 */
	override fun instantiateViewHolder(view: View): VhUser{
		return VhUser(view).apply {
            this.fragment = fr
        }
    }
}
