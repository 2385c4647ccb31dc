/*
 * Binds a Comment into a list row, showing the user name, the note and the comment date converted
 * from App.DATE_MY_FORMAT to App.DATE_DISPLAY_FORMAT. A delete control asks the owning fragment
 * for confirmation, then observes the view model's delete_comment result. On success it posts the
 * current qcID to queryQcIDForComment. The fragment field must be assigned before a delete click
 * is handled.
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
import id.web.aplikasi.appqc.model.Comment

class VhComment(view: View) : BaseRvViewHolder<Comment>(view) {
    /**
     * lateinit, so reading it before assignment throws; onBind itself reads it only inside the
     * click listener.
     */
    lateinit var fragment: FrQcComment
    var alertDialogPb: AlertDialog? = null

    override fun onBind(item: Comment, isLast: Boolean) {
        // Binding reads the base class's vhItem and vhView rather than the item parameter, and
        // leaves the row unchanged when either is null.
        val vhItem = vhItem ?: return
        val vhView = vhView ?: return
        vhView.findViewById<TextView>(R.id.qc_comment_row_userName).text = vhItem.userName
        vhView.findViewById<TextView>(R.id.qc_comment_row_comment).text = vhItem.commentNote
        // An unparsable date is shown as an empty string
        val sDate = try {
            App.DATE_DISPLAY_FORMAT.format(App.DATE_MY_FORMAT.parse(vhItem.commentDate).time)
        } catch (e: Exception) {
            ""
        }
        vhView.findViewById<TextView>(R.id.qc_comment_row_date).text = sDate
        val cardView = vhView.findViewById<CardView>(R.id.qc_comment_row_cardview)
        cardView.bottomMargin(isLast)

        // The listener is replaced on every bind, so a click always acts on the comment bound most
        // recently.
        vhView.findViewById<LinearLayout>(R.id.qc_comment_row_delete).setOnClickListener {
            fragment.alertDialogOkCancel("Delete ${vhItem.commentNote}?") {
                if (it) {
                    // The fragment is the lifecycle owner, so the observer stops when the fragment
                    // is destroyed.
                    fragment.qcViewModel.delete_comment(vhItem).observe(
                        fragment,
                        Observer { result ->
                            processResult(
                                res = result,
                                msg = "",
                                dlg = alertDialogPb,
                                ftoast = {
                                },
                                fun_success = { res ->
                                    fragment.toast("Comment Deleted")
                                    fragment.qcViewModel.queryQcIDForComment.postValue(
                                        fragment.cur_qc.qcID
                                    )
                                }
                            )
                        }
                    )
                }
            }
        }
    }
}
