/*
 * Base adapter for auto-complete lists whose items come from the funList callback, not from
 * ArrayAdapter's own storage. When text is typed, the filter passes it to funList on a worker
 * thread. publishResults then puts the returned list into dataSource on the UI thread. getCount,
 * getItem and the view methods read from dataSource. Subclasses supply the row layout id and
 * bindItem. A chosen item becomes text through LookupItf.myString when it implements that
 * interface.
 */
package id.web.aplikasi.appqc.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter

abstract class BaseAcAdapter<D>(
    context: Context,
    val funList: ((String) -> List<D>)?
    ) : ArrayAdapter<D>(context, 0) {

    /**
     * Every assignment refreshes the attached list through notifyDataSetChanged.
     */
    var dataSource: List<D>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    abstract fun bindItem(v: View, position: Int)
    abstract fun getViewId() : Int

    /**
     * Needs dataSource to be set; while it is null getCount is 0, so no positions are requested.
     */
    override fun getItem(position: Int): D = dataSource!![position]

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is rebound as it is; only a missing row is inflated, not attached to
        // parent.
        val view = convertView ?: LayoutInflater.from(context).inflate(getViewId(), parent, false)
        bindItem(view,position)
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(getViewId(), parent, false)
        bindItem(view, position)
        return view
    }

    override fun getCount(): Int {
        return dataSource?.size ?: 0
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(cs: CharSequence?): Filter.FilterResults {
                // Excution BackGround Thread
                val s = cs?.toString() ?: ""

                // Runs on the filter worker thread; null input is passed as "". The list reaches
                // dataSource only in publishResults, on the UI thread.
                val list = funList?.invoke(s)

                // If funList is null or returns null, values stay null and publishResults keeps
                // the current list.
                return Filter.FilterResults().apply {
                    list?.let{
                        count = it.size
                        values = it
                    }
                }
            }

            // Show datafromPerformFilter
            @Suppress("UNCHECKED_CAST")
            override fun publishResults(p0: CharSequence?, p1: Filter.FilterResults?) {
                // Execution UI Thread

                p1?.values?.let {
                    // Unchecked cast: the values are the list funList returned in
                    // performFiltering.
                    dataSource = it as List<D>
                    notifyDataSetChanged()
                }
            }

            // Parameter data dari FilterResult disimpan sebagai CharSeq dan hide dr searchView
            override fun convertResultToString(resultValue: Any?): CharSequence
                    = (resultValue as LookupItf?)?.myString() ?: super.convertResultToString(resultValue)


        }
    }
}
