/*
 * Holds an ApiReport instance but exposes no properties or methods of its own.
 */
package id.web.aplikasi.appqc.viewmodel

import android.arch.lifecycle.ViewModel

import id.web.aplikasi.appqc.repository.ApiReport

class ReportViewModel(val apiReport: ApiReport):ViewModel() {
}
