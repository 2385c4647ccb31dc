/*
 * Binds one Level to a list row and wires its edit and delete footers. Both click handlers reach
 * the owning FrLevel through fragment. Editing posts the item to levelViewModel.selected and swaps
 * in FrLevelEdit. Deleting asks for confirmation, then observes levelViewModel.delete and hands
 * each result to processResult, with a toast callback and a reload callback.
 */
package id.web.aplikasi.appqc.ui.level

import android.arch.lifecycle.Observer
import android.support.v7.app.AlertDialog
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
import id.web.aplikasi.appqc.model.Level

class VhMasterLevel(view: View) : BaseRvViewHolder<Level>(view) {
    var alertDialogPb: AlertDialog? = null
    /**
     * Must be assigned before any row is clicked. Only the click handlers read it, so a missing
     * assignment fails at click time, not at bind time.
     */
    lateinit var fragment: FrLevel

    override fun onBind(item: Level, isLast: Boolean) {
        vhView?.apply {
            findViewById<TextView>(R.id.level_row_fld_name).text = item.levelName
            findViewById<TextView>(R.id.level_row_fld_groupPxName).text = item.groupPxName
            findViewById<LinearLayout>(R.id.level_row_footer_edit).setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    // The item goes into the shared view model rather than into the new fragment,
                    // and isEdit marks the screen as an edit rather than an add.
                    fragment.levelViewModel.selected.postValue(item)
                    val fr = FrLevelEdit()
                    fr.isEdit = true
                    fragment.activity?.supportFragmentManager
                        ?.beginTransaction()
                        ?.replace(R.id.a1_main_frame, fr)
                        ?.addToBackStack("fragmentLevelEdit")
                        ?.commit()
                }
            })
            findViewById<LinearLayout>(R.id.level_row_footer_delete).setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    fragment.alertDialogOkCancel("Delete ${item.levelName}?") {
                        if (it) {
                            // The fragment is the lifecycle owner, so this observer is dropped
                            // when the fragment is destroyed. Each confirmed delete adds a new
                            // observer on the LiveData that delete returns.
                            fragment.levelViewModel.delete(item).observe(fragment, object: Observer<Resource<String>>{
                                override fun onChanged(resource: Resource<String>?) {
                                    resource.processResult("", alertDialogPb, {
                                        fragment.toast(it)
                                    }, {
                                        // reload the list with the last search
                                        fragment.levelViewModel.query.postValue(App.LAST_QUERY)
                                    })
                                }
                            })
                        }
                    }
                }
            })
            // The isLast flag lets the final row's card get a different bottom margin.
            findViewById<CardView>(R.id.level_row_cardview).bottomMargin(isLast)
        }
    }
}
