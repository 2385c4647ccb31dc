/*
 * Shows a report picker whose selection fills a description and a parameter list, then opens the
 * chosen report as a PDF built from the entered parameter values. Picking a report in the
 * autocomplete field sets cur_report, hands its parameters to AdpParam and points cur_param at the
 * same list, which updateParamValue edits by name. The PDF button reads cur_param, so it does
 * nothing until a report has been chosen. onViewCreated must create adpParam before setupList and
 * the selection listener use it.
 */
package id.web.aplikasi.appqc.ui.report

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.alertDialogOk
import id.web.aplikasi.appqc.base.urlencode
import id.web.aplikasi.appqc.model.Report
import id.web.aplikasi.appqc.model.ReportParam
import kotlinx.android.synthetic.main.report.*

class FrReport: Fragment() {
    lateinit var adpReport : AdpReport
    lateinit var adpParam: AdpParam
    // Starts as an empty Report so the description can be set before any selection.
    var cur_report = Report()
    var cur_param: ArrayList<ReportParam>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adpParam = AdpParam(this)
        observeModel()
        setupButton()
        setupList()
    }

    private fun observeModel() {
        report_description.text = cur_report.reportNote
        context?.run {
            adpReport = AdpReport(this)
            report_name_field.setAdapter(adpReport)
            report_name_field.setOnItemClickListener { adapterView, view, position, id ->
                cur_report = adpReport.getItem(position)
                report_description.text = cur_report.reportNote
                adpParam?.setDataSource(cur_report.param.toList())
                // cur_param is the report's own list, while the adapter gets a copy holding the
                // same ReportParam objects.
                cur_param = cur_report.param
            }
        }
    }

    private fun setupList() {
        val llm = LinearLayoutManager(context)
        llm.orientation = LinearLayoutManager.VERTICAL
        report_param.layoutManager = llm
        report_param.adapter = adpParam
    }

    fun updateParamValue(name: String, value: String) {
        cur_param?.forEachIndexed { index, reportParam ->
        if (reportParam.name == name) {
            reportParam.value = value
            cur_param?.set(index, reportParam)
        }
        }
    }

    private fun setupButton() {
        report_pdf.setOnClickListener {
            cur_param?.run {
                var url_param = ""
                forEach() {
                    // A required parameter with an empty value stops the click with an alert, and
                    // nothing is opened.
                    if (it.optional == "N") {
                        if (it.value == "") {
                            alertDialogOk("Please Fill ${it.name}")
                            return@setOnClickListener
                        }
                    }
                    if (url_param != "") {
                        url_param+="&"
                    }
                    url_param += "${it.name}=${it.value.urlencode()}"
                }
                if (url_param != "") {
                    url_param+="&"
                }
                // A ts value is always appended: with params a=1 and b=2 the query is
                // a=1&b=2&ts=…, and with no params it is only ts=….
                url_param += "ts=${App.ts()}"
                val url = "${App.BASE_URL}${cur_report.reportUrl}?$url_param"
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(url), "application/pdf")
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                try {
                    startActivity(intent);
                } catch (e:Exception) {
                    Toast.makeText(context, "No Google PDF Viewer", Toast.LENGTH_SHORT).show();

                }

            }
        }
    }
}
