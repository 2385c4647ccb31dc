/*
 * Serves instrument screens. A string posted to query is mapped to apiInstrument.list and the
 * result appears on list. selected keeps the chosen Instrument in the ViewModel, and add, edit and
 * delete forward an Instrument to the repository.
 */
package id.web.aplikasi.appqc.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel

import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.Instrument
import id.web.aplikasi.appqc.repository.ApiInstrument

class InstrumentViewModel(val apiInstrument: ApiInstrument):ViewModel() {
    var query: MutableLiveData<String> = MutableLiveData<String>()
    /**
     * These properties are var, but list stays bound to the query object that existed at
     * construction. Assigning a new MutableLiveData to query therefore leaves list watching the
     * old one, so post values to query rather than replacing it.
     */
    var list = Transformations.switchMap(query) { apiInstrument.list(it) }
    var selected: MutableLiveData<Instrument> = MutableLiveData<Instrument>()

    fun add(instrument: Instrument): MutableLiveData<Resource<String>> {
        return apiInstrument.add(instrument)
    }

    fun edit(instrument: Instrument): MutableLiveData<Resource<String>> {
        return apiInstrument.edit(instrument)
    }

    fun delete(instrument: Instrument): MutableLiveData<Resource<String>> {
        return apiInstrument.delete(instrument)
    }
}
