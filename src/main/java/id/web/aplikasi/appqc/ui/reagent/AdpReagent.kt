/*
 * Creates reagent_row holders for the Reagent list in FrReagent and passes that fragment to each
 * new VhReagent through setMyFragment.
 */
package id.web.aplikasi.appqc.ui.reagent

import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.Reagent

class AdpReagent(val fr: FrReagent): BaseRvAdapter<Reagent, VhReagent>() {
    override fun getItemViewId(): Int {
        return R.layout.reagent_row
    }

    override fun instantiateViewHolder(view: View): VhReagent {
        return VhReagent(view).apply {
            setMyFragment(fr)
        }
    }
}
