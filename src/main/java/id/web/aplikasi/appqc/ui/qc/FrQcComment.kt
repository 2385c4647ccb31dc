/*
 * Shows the comments of the currently selected Qc in a vertical list and lets the user add one.
 * The fragment shares QcViewModel with other fragments of the same activity: each new value of
 * selected becomes cur_qc, and its qcID is posted to queryQcIDForComment. Values from list_comment
 * go into the adapter. Adding a comment sends cur_qc and the typed text through add_comment. On
 * success the same qcID is posted again.
 */
package id.web.aplikasi.appqc.ui.qc

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.requireView
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.base.alertDialogOk
import id.web.aplikasi.appqc.base.alertDialogOkCancel
import id.web.aplikasi.appqc.base.processResult
import id.web.aplikasi.appqc.base.toast
import id.web.aplikasi.appqc.model.Comment
import id.web.aplikasi.appqc.model.Qc
import id.web.aplikasi.appqc.viewmodel.QcViewModel

import org.koin.android.architecture.ext.sharedViewModel

class FrQcComment : Fragment(){

    val qcViewModel: QcViewModel by sharedViewModel()

    var alertDialogPb : AlertDialog? = null
    lateinit var adpComment : AdpComment
    lateinit var cur_qc : Qc

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.qc_comment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts with a blank Qc so the lateinit field is set before selected emits; an add made
        // before any selection uses this empty Qc.
        cur_qc = Qc()

        // Must run before observeModel, because the list observer writes into the lateinit
        // adpComment.
        setupList()

        setupButton()

        observeModel()
    }

    private fun setupList() {
        val llm = LinearLayoutManager(context)
        llm.orientation = LinearLayoutManager.VERTICAL

        adpComment = AdpComment(this)
        requireView().findViewById<RecyclerView>(R.id.qc_comment_list).adapter = adpComment
        requireView().findViewById<RecyclerView>(R.id.qc_comment_list).layoutManager = llm

    }

    private fun setupButton() {
        requireView().findViewById<LinearLayout>(R.id.qc_comment_add).setOnClickListener {

            // Only exactly empty text is rejected; text made only of spaces passes.
            if(requireView().findViewById<EditText>(R.id.qc_comment_field).text.toString() == ""){
                alertDialogOk("Please fill comment")
                return@setOnClickListener
            }

            // The callback receives true only when the user confirms, so cancelling sends nothing.
            alertDialogOkCancel("Add Comment ?"){
                if(it)
                    qcViewModel.add_comment(cur_qc, requireView().findViewById<EditText>(R.id.qc_comment_field).text.toString()).observe(this@FrQcComment, Observer<Resource<String>>{
                        it.processResult("", alertDialogPb, { }, {
                            toast("Comment Added")
                            requireView().findViewById<EditText>(R.id.qc_comment_field).setText("")
                            // Posting the id again after a successful add gives observers of
                            // queryQcIDForComment a fresh value even though the Qc did not change.
                            qcViewModel.queryQcIDForComment.postValue(cur_qc.qcID)
                        })
                    })
            }
        }
    }

    private fun observeModel() {
        qcViewModel.list_comment.observe(this, Observer<Resource<List<Comment>>>{
            it.processResult("", alertDialogPb, {}, {
                it?.run{
                    adpComment.setDataSource(it)
                }
            })
        })

        // Null selections are ignored, so cur_qc keeps the last non-null Qc.
        qcViewModel.selected.observe(this@FrQcComment, Observer {
            it?.run{
                cur_qc = it
                qcViewModel.queryQcIDForComment.postValue(cur_qc.qcID)
            }
        })
    }

}
