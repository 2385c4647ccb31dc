/*
 * Binds one GroupPx row and wires its edit and delete footers. Edit posts the row's item as the
 * shared model's selection and swaps in FrGroupPxEdit on the back stack. Delete asks for
 * confirmation, calls the model's delete and, on success, reposts App.LAST_QUERY. setMyFragment
 * must run before any click, because both actions go through the lateinit fragment.
 */
package id.web.aplikasi.appqc.ui.groupPx

import android.annotation.SuppressLint
import android.support.v7.widget.CardView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvViewHolder
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.base.alertDialogOkCancel
import id.web.aplikasi.appqc.base.bottomMargin
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.GroupPx

class VhGroupPx(v: View) : BaseRvViewHolder<GroupPx>(v) {


    /**
     * Suppressed because the last-updated text is built by string concatenation.
     */
    @SuppressLint("SetTextI18n")
    override fun onBind(item: GroupPx, isLast: Boolean) {
        vhView?.let { view ->
            view.findViewById<TextView>(R.id.group_px_row_fld_name).text = item.groupPxName
            view.findViewById<TextView>(R.id.group_px_row_fld_lastUpdated).text = "last updated by ${item.userName} at ${item.groupPxLastUpdated}"

            val cv = view.findViewById<CardView>(R.id.group_px_row_cardview)!!
            // isLast lets the final row's card get a different bottom margin.
            cv.bottomMargin(isLast)

            // Listeners are set again on every bind, which replaces those of an earlier item when
            // the view is reused.
            setupButton(view, item)
        }
    }

    private fun setupButton(view: View, item: GroupPx) {
        view.findViewById<LinearLayout>(R.id.group_px_row_footer_edit)!!.setOnClickListener {

            // postValue sets the selection asynchronously. The edit screen still receives it,
            // because LiveData delivers the latest value to a new observer.
            fragment.groupPxViewModel.selected.postValue(item)
            val frEdit =  FrGroupPxEdit()
            frEdit.isEdit = true
            fragment.activity?.let {
                // Adding the replace to the back stack lets the edit screen's onBackPressed return
                // to this list.
                it.supportFragmentManager?.
                    beginTransaction()?.
                    replace(R.id.a1_main_frame,frEdit)?.
                    addToBackStack("fragmentGroupPxEdit")?.
                    commit()
            }


        }
        view.findViewById<LinearLayout>(R.id.group_px_row_footer_delete)!!.setOnClickListener {

            fragment.alertDialogOkCancel("Delete ${item.groupPxName} ?") {
                // Deletion runs only when the dialog callback's flag is true.
                if (it) {
                    doDelete(item)
                }
            }

        }

    }

    /**
     * Supplies the shared view model, the lifecycle owner and the progress dialog used by the
     * click handlers.
     */
    lateinit var fragment: FrGroupPx
    internal fun doDelete(item: GroupPx) {
        // The list fragment is the lifecycle owner, so the observer is removed if that fragment is
        // destroyed first.
        fragment.groupPxViewModel.delete(item).observe(fragment, android.arch.lifecycle.Observer<Resource<String>> { res ->
            processResult(res, "Deleting ${item.groupPxName}", fragment.alertDialogPb,
                { err -> fragment.toast("Err : $err")},
                { data ->
                    fragment.toast("${item.groupPxName} deleted.")

                    // Reposting App.LAST_QUERY keeps the list's current query after the row is
                    // removed.
                    fragment.groupPxViewModel.query.postValue(App.LAST_QUERY)

                })
        })
    }



    fun setMyFragment(fragment: FrGroupPx) {
        this.fragment = fragment
    }


}
