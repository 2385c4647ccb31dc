package id.web.aplikasi.appqc.base

import android.support.v7.widget.RecyclerView
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

abstract class BaseRvViewHolder<D>(vh: View) : RecyclerView.ViewHolder(vh) {
    // Parameter pada child class dan jenis item pada view holder anak

    var vhItem: D? = null
    /**
     * Defaults to the item root view, where the adapter attaches the click listener.
     */
    var vhView: View? = vh
    abstract fun onBind(itemData: D, isLast : Boolean)

    /**
     * Text watchers added through watch(). A reused row calls unwatch() before it is bound again,
     * so no watcher of an earlier item is left on its fields.
     */
    private val watchers = arrayListOf<Pair<TextView, TextWatcher>>()

    fun watch(field: TextView, watcher: TextWatcher) {
        field.addTextChangedListener(watcher)
        watchers.add(field to watcher)
    }

    fun unwatch() {
        watchers.forEach { (field, watcher) -> field.removeTextChangedListener(watcher) }
        watchers.clear()
    }
}
