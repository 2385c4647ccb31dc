/*
 * Binds one Qc record into a recycler row and wires the row's delete, edit and comment buttons.
 * onBind fills the date, note, comment and up to three level slots from vhItem, then calls
 * setupButton, which attaches click listeners that capture that record. Edit and comment post the
 * record to fragment.qcViewModel.selected and swap a new fragment into the main frame. Delete asks
 * for confirmation and then runs doDeleteQc. fragment is lateinit and must be assigned before
 * onBind runs or any button is clicked.
 */
package id.web.aplikasi.appqc.ui.qc

import android.arch.lifecycle.Observer
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvViewHolder
import id.web.aplikasi.appqc.base.alertDialogOkCancel
import id.web.aplikasi.appqc.base.bottomMargin
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Qc

class VhQc(view: View) :  BaseRvViewHolder<Qc>(view) {
    
    /**
     * Host list fragment; supplies the shared view model, the current control and the lifecycle
     * owner for observing deletes.
     */
    lateinit var fragment: FrQcEdit
    var alertDialogPb: AlertDialog? = null
    
    override fun onBind(item: Qc, isLast: Boolean) {
        vhView?.let {
            // Rows are filled from the holder's vhItem, and this lambda's item shadows the onBind
            // parameter.
            vhItem?.let { item ->
                // An unparsable date is shown as an empty string
                it.findViewById<TextView>(R.id.qc_edit_row_date_lbl).text = try {
                    App.DATE_DISPLAY_FORMAT.format(App.DATE_MY_FORMAT.parse(item.qcDate).time)
                } catch (e: Exception) {
                    ""
                }

                // A non-empty note such as "late" shows as "Note : late", and an empty note
                // removes the view from layout.
                if(item.qcNote!="") {
                    it.findViewById<TextView>(R.id.qc_edit_row_fld_note).visibility = View.VISIBLE
                    it.findViewById<TextView>(R.id.qc_edit_row_fld_note).text = "Note : " + item.qcNote
                } else {
                    it.findViewById<TextView>(R.id.qc_edit_row_fld_note).visibility = View.GONE
                }

                it.findViewById<TextView>(R.id.qc_edit_row_comment).text = item.comments

                // All six slot views are hidden first because recycled holders keep the previous
                // record's visibility. Without this, a record with one level would still show
                // slots two and three from an earlier bind.
                it.findViewById<TextView>(R.id.qc_edit_row_one_lbl_name).visibility = View.GONE
                it.findViewById<TextView>(R.id.qc_edit_row_one_fld_name).visibility = View.GONE
                it.findViewById<TextView>(R.id.qc_edit_row_two_lbl_name).visibility = View.GONE
                it.findViewById<TextView>(R.id.qc_edit_row_two_fld_name).visibility = View.GONE
                it.findViewById<TextView>(R.id.qc_edit_row_three_lbl_name).visibility = View.GONE
                it.findViewById<TextView>(R.id.qc_edit_row_three_fld_name).visibility = View.GONE

                // only the first three levels have a row slot
                var i = 0
                // The when has no else branch, so levels after the third are skipped. For example,
                // two levels show slots one and two, and slot three stays GONE.
                for (lvl in item.level) {
                    when (i) {
                        0 -> {
                            it.findViewById<TextView>(R.id.qc_edit_row_one_lbl_name).visibility = View.VISIBLE
                            it.findViewById<TextView>(R.id.qc_edit_row_one_fld_name).visibility = View.VISIBLE
                            it.findViewById<TextView>(R.id.qc_edit_row_one_lbl_name).text = lvl.levelName
                            it.findViewById<TextView>(R.id.qc_edit_row_one_fld_name).text = App.DEC_F.format(lvl.qcLevelValue)
                        }
                        1 -> {
                            it.findViewById<TextView>(R.id.qc_edit_row_two_lbl_name).visibility = View.VISIBLE
                            it.findViewById<TextView>(R.id.qc_edit_row_two_fld_name).visibility = View.VISIBLE
                            it.findViewById<TextView>(R.id.qc_edit_row_two_lbl_name).text = lvl.levelName
                            it.findViewById<TextView>(R.id.qc_edit_row_two_fld_name).text = App.DEC_F.format(lvl.qcLevelValue)
                        }
                        2 -> {
                            it.findViewById<TextView>(R.id.qc_edit_row_three_lbl_name).visibility = View.VISIBLE
                            it.findViewById<TextView>(R.id.qc_edit_row_three_fld_name).visibility = View.VISIBLE
                            it.findViewById<TextView>(R.id.qc_edit_row_three_lbl_name).text = lvl.levelName
                            it.findViewById<TextView>(R.id.qc_edit_row_three_fld_name).text = App.DEC_F.format(lvl.qcLevelValue)
                        }
                    }
                    i++
                }
            }
            // This runs whenever vhView exists, even if vhItem is null.
            it.findViewById<CardView>(R.id.qc_edit_row_cardview).bottomMargin(isLast)
        }
        // Listeners are re-attached on every bind so that each click acts on the record currently
        // shown, not on one from before recycling.
        setupButton()
    }

    private fun setupButton() {
        vhView?.let {
            vhItem?.let { item ->
                it.findViewById<LinearLayout>(R.id.qc_edit_row_footer_delete).setOnClickListener {
                    fragment.alertDialogOkCancel("Confirm Delete Qc on ${item.qcDate}?") { confirm ->
                        if (confirm) doDeleteQc(item)
                    }
                }
                // The record is posted to the shared selected LiveData before FrQcValue is opened
                // in edit mode. The transaction is added to the back stack so Back returns to this
                // list. If the fragment has no activity, nothing opens.
                it.findViewById<LinearLayout>(R.id.qc_edit_row_footer_edit).setOnClickListener {
                    val fr = FrQcValue ()
                    fr.isEdit = true
                    fragment.qcViewModel.selected.postValue(item)
                    fragment.activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.a1_main_frame, fr)?.addToBackStack("frQcValue")?.commit()
                }
                // Same hand-off as edit, except it opens FrQcComment without an edit flag.
                it.findViewById<LinearLayout>(R.id.qc_edit_row_footer_comment).setOnClickListener {
                    val frQcComment = FrQcComment()
                    fragment.qcViewModel.selected.postValue(item)
                    fragment.activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.a1_main_frame, frQcComment)?.addToBackStack("frQcComment")?.commit()
                }
            }
        }
    }

    /**
     * Each call starts a new observation of the LiveData that delete returns, tied to the
     * fragment's lifecycle.
     */
    internal fun doDeleteQc(item: Qc) {
        val data = fragment.qcViewModel.delete(item)
        data.observe(fragment, Observer { res ->
            processResult(res, "", alertDialogPb, { false }) {
                fragment.toast("Qc Deleted")
                fragment.qcViewModel.queryQcControlID.postValue(fragment.curControl.controlID)
            }
        })
    }

}
