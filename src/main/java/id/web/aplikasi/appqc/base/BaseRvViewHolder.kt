package id.web.aplikasi.appqc.base

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class BaseRvViewHolder<D>(vh: View) : RecyclerView.ViewHolder(vh) {
    // Parameter pada child class dan jenis item pada view holder anak

    var vhItem: D? = null
    /**
     * Defaults to the item root view, where the adapter attaches the click listener.
     */
    var vhView: View? = vh
    abstract fun onBind(itemData: D, isLast : Boolean)
}
