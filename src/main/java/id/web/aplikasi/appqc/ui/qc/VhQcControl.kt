/*
 * Binds one Control summary into a recycler row on the QC control list and wires its chart and
 * edit buttons. onBind sets the name, patient name and reagent text and shows or hides the
 * last-entry and last-comment lines. It then attaches listeners that post the control to
 * fragment.qcViewModel.selectedControl and replace the main frame with a chart or edit fragment.
 * fragment must be assigned before any button is clicked.
 */
package id.web.aplikasi.appqc.ui.qc

import android.support.v7.widget.CardView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvViewHolder
import id.web.aplikasi.appqc.base.bottomMargin
import id.web.aplikasi.appqc.model.Control

class VhQcControl(view: View) :  BaseRvViewHolder<Control>(view) {
    
    lateinit var fragment: FrQc
    
    override fun onBind(item: Control, isLast: Boolean) {
        vhView?.let {
            it.findViewById<TextView>(R.id.qc_control_row_fld_name).text = item.controlName
            it.findViewById<TextView>(R.id.qc_control_row_fld_pxName).text = item.controlPxName
            it.findViewById<TextView>(R.id.qc_control_row_fld_reagent).text = item.reagentName

            // Empty lastEntry or lastComment strings remove their lines from layout.
            if (item.lastEntry == "") {
                it.findViewById<TextView>(R.id.qc_control_row_entry).visibility = View.GONE
            } else {
                it.findViewById<TextView>(R.id.qc_control_row_entry).visibility = View.VISIBLE
            }

            if (item.lastComment == "") {
                it.findViewById<TextView>(R.id.qc_control_row_comment).visibility = View.GONE
            } else {
                it.findViewById<TextView>(R.id.qc_control_row_comment).visibility = View.VISIBLE
            }

            // The separator is hidden only when both texts are empty. For example, an entry "x"
            // with an empty comment keeps the separator and the entry line, and hides the comment
            // line.
            if (item.lastComment == "" && item.lastEntry == "") {
                it.findViewById<FrameLayout>(R.id.qc_control_row_separator).visibility = View.GONE
            } else {
                it.findViewById<FrameLayout>(R.id.qc_control_row_separator).visibility = View.VISIBLE
            }

            it.findViewById<TextView>(R.id.qc_control_row_entry).text = item.lastEntry
            it.findViewById<TextView>(R.id.qc_control_row_comment).text = item.lastComment
            it.findViewById<CardView>(R.id.qc_control_row_cardview).bottomMargin(isLast)
        
            // The control is posted before the transaction, and the transaction is added to the
            // back stack so Back returns here. If the fragment is detached, the safe-call chain
            // stops and nothing opens.
            it.findViewById<LinearLayout>(R.id.qc_control_row_footer_chart).setOnClickListener {
                fragment.qcViewModel.selectedControl.postValue(item)
                val frQcChart = FrQcChart()
                fragment.activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.a1_main_frame, frQcChart)?.addToBackStack("frQcChart")?.commit()
            }
            // Opens FrQcEdit with isEdit set, after the same selectedControl hand-off as the chart
            // button.
            it.findViewById<LinearLayout>(R.id.qc_control_row_footer_edit).setOnClickListener {
                fragment.qcViewModel.selectedControl.postValue(item)
                val frQcEdit = FrQcEdit()
                frQcEdit.isEdit = true
                fragment.activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.a1_main_frame, frQcEdit)?.addToBackStack("frQcEdit")?.commit()
            }
        }
    }
    
    
}
