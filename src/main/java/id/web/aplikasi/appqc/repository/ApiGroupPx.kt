/*
 * Wraps the group_px commands of the QC API. Each method builds a form POST to App.API_QCAPP
 * carrying the session token, the current company ID and a cmd name, and returns a fresh LiveData
 * at once. That LiveData first receives a loading Resource. The request then runs on the RxJava io
 * scheduler, and its value and error are handed to parseApiResponse together with the same
 * LiveData. list decodes a JSON array into GroupPx objects, while add replaces the reply with the
 * string OK.
 */
package id.web.aplikasi.appqc.repository

import android.arch.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxObject as rx_object
import com.google.gson.Gson
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.GroupPx
import io.reactivex.schedulers.Schedulers

class ApiGroupPx {

    fun list(query: String):MutableLiveData<Resource<List<GroupPx>>> {
        val data = MutableLiveData<Resource<List<GroupPx>>>()
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.DeserializerList<GroupPx>()
        // Turns each element of the response array into a GroupPx with a new Gson instance,
        // keeping the server's order; an empty array gives an empty list.
        deserializer.parser = {json ->
            var rst = arrayListOf<GroupPx>()
            for (gpxData in json) {
                rst.add(Gson().fromJson(gpxData,GroupPx::class.java))
            }
            rst.toList()
        }
        // The pairs go out as form parameters. companyID is null when App.COMPANY is unset,
        // because the safe call short-circuits. subscribeOn moves the blocking request onto an io
        // thread, and the subscriber destructures Fuel's Result into a value and an error, only
        // one of which is non-null.
        App.API_QCAPP.httpPost(listOf(
            "token" to App.TOKEN,
            "companyID" to App.COMPANY?.companyID,
            "cmd" to "group_px-list",
            "query" to query
        )).rx_object(deserializer)
            .subscribeOn(Schedulers.io())
            .subscribe { (resp,err) ->
                parseApiResponse(resp, err, data)
            }
        return data
    }

    fun add(groupPx: GroupPx):MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.Deserializer<String>()
        // The reply body is ignored; any response that reaches the parser is reported as the
        // literal OK.
        deserializer.parser = {json ->
            "OK"
        }
        App.API_QCAPP.httpPost(listOf(
            "token" to App.TOKEN,
            "companyID" to App.COMPANY?.companyID,
            "cmd" to "group_px-add",
            "groupPxName" to groupPx.groupPxName
        )).rx_object(deserializer)
            .subscribeOn(Schedulers.io())
            .subscribe { (resp,err) ->
                parseApiResponse(resp, err, data)
            }
        return data
    }

    fun edit(groupPx: GroupPx):MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))
        // Edit sends both the new groupPxName and the groupPxID of the record. No parser is
        // assigned to this Deserializer, unlike in add.
        App.API_QCAPP.httpPost(listOf(
            "token" to App.TOKEN,
            "companyID" to App.COMPANY?.companyID,
            "cmd" to "group_px-edit",
            "groupPxName" to groupPx.groupPxName,
            "groupPxID" to groupPx.groupPxID
        )).rx_object(ApiResponse.Deserializer<String>())
            .subscribeOn(Schedulers.io())
            .subscribe { (resp,err) ->
                parseApiResponse(resp, err, data)
            }
        return data
    }

    fun delete(groupPx: GroupPx):MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))
        // Delete identifies the group only by groupPxID; the name is not sent.
        App.API_QCAPP.httpPost(listOf(
            "token" to App.TOKEN,
            "companyID" to App.COMPANY?.companyID,
            "cmd" to "group_px-delete",
            "groupPxID" to groupPx.groupPxID
        )).rx_object(ApiResponse.Deserializer<String>())
            .subscribeOn(Schedulers.io())
            .subscribe { (resp,err) ->
                parseApiResponse(resp, err, data)
            }
        return data
    }
}
