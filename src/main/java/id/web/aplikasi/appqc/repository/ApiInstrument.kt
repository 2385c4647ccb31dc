/*
 * Issues the instrument commands of the QC API as form POSTs to App.API_QCAPP, each carrying cmd,
 * the session token, the current company ID and the instrument fields it needs. Every method
 * returns a fresh LiveData that first receives a loading Resource. The request then runs on the
 * RxJava io scheduler, and parseApiResponse receives Fuel's value, error and that LiveData. list
 * decodes a JSON array into Instrument objects, while edit, add and delete ignore the reply body
 * and report the string OK.
 */
package id.web.aplikasi.appqc.repository

import android.arch.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxObject as rx_object
import com.google.gson.Gson
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.Instrument
import io.reactivex.schedulers.Schedulers

class ApiInstrument {
    fun list(query: String):MutableLiveData<Resource<List<Instrument>>> {
        val data = MutableLiveData<Resource<List<Instrument>>>()
        // postValue may be called from any thread. If the response is posted before the main
        // thread dispatches this one, observers receive only the later value.
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.DeserializerList<Instrument>()
        // Gson maps each row onto Instrument by field name. For example, a two-row array becomes a
        // two-element list in the same order, and an empty array becomes an empty list.
        deserializer.parser = {json ->
            var rst = arrayListOf<Instrument>()
            for (row in json) {
                val inst = Gson().fromJson(row, Instrument::class.java)
                rst.add(inst)
            }
            rst.toList()
        }
        // The subscriber destructures Fuel's Result, so exactly one of resp and err is non-null
        // when parseApiResponse runs.
        App.API_QCAPP.httpPost(listOf(
            "cmd" to "instrument-list",
            "token" to App.TOKEN,
            "companyID" to App.COMPANY?.companyID,
            "query" to query
        )).rx_object(deserializer)
            .subscribeOn(Schedulers.io())
            .subscribe { (resp,err) ->
                parseApiResponse(resp, err, data)
            }
        return data
    }

    fun edit(instrument: Instrument):MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.Deserializer<String>()
        // The JSON payload is not read, so the resulting string carries no data from the server.
        deserializer.parser = {json ->
            "OK"
        }
        // Edit sends instrumentID together with instrumentName, instrumentSN and
        // instrumentCatalogNo, all taken from the passed object.
        App.API_QCAPP.httpPost(listOf(
            "cmd" to "instrument-edit",
            "token" to App.TOKEN,
            "companyID" to App.COMPANY?.companyID,
            "instrumentID" to instrument.instrumentID,
            "instrumentName" to instrument.instrumentName,
            "instrumentSN" to instrument.instrumentSN,
            "instrumentCatalogNo" to instrument.instrumentCatalogNo
        )).rx_object(deserializer)
            .subscribeOn(Schedulers.io())
            .subscribe { (resp,err) ->
                parseApiResponse(resp, err, data)
            }
        return data
    }

    fun add(instrument: Instrument):MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.parser = {json ->
            "OK"
        }
        // Add sends the same three fields as edit but no instrumentID.
        App.API_QCAPP.httpPost(listOf(
            "cmd" to "instrument-add",
            "token" to App.TOKEN,
            "companyID" to App.COMPANY?.companyID,
            "instrumentName" to instrument.instrumentName,
            "instrumentSN" to instrument.instrumentSN,
            "instrumentCatalogNo" to instrument.instrumentCatalogNo
        )).rx_object(deserializer)
            .subscribeOn(Schedulers.io())
            .subscribe { (resp,err) ->
                parseApiResponse(resp, err, data)
            }
        return data
    }

    fun delete(instrument: Instrument):MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.parser = {json ->
            "OK"
        }
        // Delete identifies the instrument by instrumentID alone; none of its other fields are
        // sent.
        App.API_QCAPP.httpPost(listOf(
            "cmd" to "instrument-delete",
            "token" to App.TOKEN,
            "companyID" to App.COMPANY?.companyID,
            "instrumentID" to instrument.instrumentID
        )).rx_object(deserializer)
            .subscribeOn(Schedulers.io())
            .subscribe { (resp,err) ->
                parseApiResponse(resp, err, data)
            }
        return data
    }
}
