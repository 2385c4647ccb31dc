/*
 * Feeds Methode items to the RecyclerView of FrMethode. It names the row layout and hands every
 * new VhMethode the owning fragment through its fragment property.
 */
package id.web.aplikasi.appqc.ui.methode

import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.Methode

class AdpMethode(val fr: FrMethode) : BaseRvAdapter<Methode, VhMethode>() {
    override fun getItemViewId(): Int {
        return R.layout.methode_row
    }

    override fun instantiateViewHolder(view: View): VhMethode {
        return VhMethode(view).apply {
            fragment = fr
        }
    }

}
