/*
 * Base RecyclerView adapter that keeps its items in a list replaced only through setDataSource.
 * Subclasses supply the row layout and create the view holder. On each bind the holder gets the
 * item, and a click listener passes that item to onClick. onBind is then told whether the row is
 * the last one.
 */
package id.web.aplikasi.appqc.base

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class BaseRvAdapter<D, VH : BaseRvViewHolder<D>> : RecyclerView.Adapter<VH>() {
    /**
     * The setter is private, so every replacement goes through setDataSource and notifies the
     * view.
     */
    var dataSource: List<D> = listOf()
        private set

    fun setDataSource(value: List<D>) {
        dataSource = value
        notifyDataSetChanged()
    }
    abstract fun getItemViewId() : Int
    abstract fun instantiateViewHolder(v: View): VH
    var onClick: ((D) -> Any?)? = null
    /**
     * Holds only the row inflated most recently.
     */
    lateinit var view : View
    var autoLoad : Boolean = true
    override fun getItemCount(): Int = dataSource.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Rpreparation Inflater
        val inflater = LayoutInflater.from(parent.context)
        // Inflater dari layout details untuk di bind to ViewHolder
        view = inflater.inflate(getItemViewId(),parent,false)
        return instantiateViewHolder(view)
    }
    override fun onBindViewHolder(holder: VH, position: Int) {

        holder.apply {
            vhItem = getItem(position)
            vhView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // vhItem is read at click time, so a reused holder reports the item it shows
                    // now.
                    vhItem?.let { item ->
                        onClick?.invoke(item)
                    }
                }
            })
            // isLast is true only at the final position, e.g. position 4 when there are 5 items.
            onBind(getItem(position), position == dataSource.size - 1)
        }
    }

    fun getItem(pos: Int) : D = dataSource[pos]

    fun setOnItemClickListener(ocFun: (D)->Any?) {
        onClick = ocFun
    }
}
