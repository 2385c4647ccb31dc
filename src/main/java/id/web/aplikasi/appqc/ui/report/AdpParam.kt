/*
 * Supplies report parameters to a RecyclerView, inflating z01_report_param rows and giving each
 * VhParam the owning FrReport as its fragment.
 */
package id.web.aplikasi.appqc.ui.report

import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.ReportParam

class AdpParam(val fr: FrReport): BaseRvAdapter<ReportParam, VhParam>() {
    override fun getItemViewId(): Int = R.layout.z01_report_param
    override fun instantiateViewHolder(view: View): VhParam {
        return VhParam(view).apply {
            fragment = this@AdpParam.fr
        }
    }
}
