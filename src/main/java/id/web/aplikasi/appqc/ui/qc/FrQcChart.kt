/*
 * Shows the selected control's details and opens its monthly QC report as a PDF in an external
 * viewer. The latest non-null selectedControl from the shared QcViewModel is cached in control.
 * The reload button builds a report URL from that control's ID and the month in qc_chart_month,
 * then sends an ACTION_VIEW intent. The month picker is built in onViewCreated before the click
 * listener that shows it is installed.
 */
package id.web.aplikasi.appqc.ui.qc

import android.arch.lifecycle.Observer
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.whiteelephant.monthpicker.MonthPickerDialog

import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.alertDialogOk
import id.web.aplikasi.appqc.base.myMonthPicker
import id.web.aplikasi.appqc.model.Control
import id.web.aplikasi.appqc.viewmodel.QcViewModel

import java.util.Calendar

import kotlinx.android.synthetic.main.qc_chart.view.*

import org.koin.android.architecture.ext.sharedViewModel

class FrQcChart : Fragment() {
    val qcViewModel: QcViewModel by sharedViewModel()
    lateinit var control: Control
    lateinit var monthPickerDlg: MonthPickerDialog


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.qc_chart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val today=Calendar.getInstance()
        // Picker attached to qc_chart_month, starting at today; tapping the chart image shows it.
        monthPickerDlg=this.view!!.qc_chart_month.myMonthPicker(today)
        observeModel()
        setupButton()

    }





    /**
     * control is lateinit and assigned only here. Reload does nothing until the shared model has
     * emitted a non-null Control.
     */
    private fun observeModel() {
        qcViewModel.selectedControl.observe(this, Observer<Control> {ctr ->
            ctr?.also {
                control=it
                view!!.qc_control_name.text=control.controlName
                view!!.qc_control_reagent_name.text=control.reagentName
                view!!.qc_control_px_name.text=control.controlPxName
            }
        })
    }

    private fun setupButton() {
        view!!.qc_chart_reload.setOnClickListener{
            if (this::control.isInitialized) doGetPdf(control)
        }
        view!!.qc_chart_image.setOnClickListener {
            monthPickerDlg.show()
        }
    }

    private fun doGetPdf(control: Control) {
        // An empty month field stops the request with a dialog instead of silently using a default
        // month.
        if (view!!.qc_chart_month.text.toString()==""){
            alertDialogOk("Choose Qc Month.")
            return
        }
        val cal=Calendar.getInstance()

        // The current month is the fallback used when the field text cannot be parsed.
        var qc_month=App.DF_MONTH_FROM_MY.format(cal.time)
        try {
            // Parsing and re-formatting with the same DF_MONTH_FROM_MY turns the field text into
            // that format; if parse throws, qc_month stays the current month.
            qc_month=App.DF_MONTH_FROM_MY.format(App.DF_MONTH_FROM_MY.parse(view!!.qc_chart_month.text.toString()))
        }catch (e:Exception){
            // unparsable month: keep the current month
        }
        val url = App.BASE_URL+"report/qc_report.php?control="+control.controlID+"&month="+qc_month+"&ts="+App.ts()
        var intent = Intent(Intent.ACTION_VIEW)
        // The PDF MIME type limits the choice to apps that declare they open PDFs.
        intent.setDataAndType(Uri.parse(url), "application/pdf")
        // The assignment replaces any existing flags, and addFlags then adds CLEAR_TOP on top of
        // the read grant.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        try {
            // startActivity throws when no installed app handles the intent; that case is caught
            // here and shown as a toast.
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "No Google PDF Viewer", Toast.LENGTH_SHORT).show()
        }
    }



}
