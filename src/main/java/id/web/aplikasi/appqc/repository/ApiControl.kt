/*
 * Wraps four control operations (list, edit, add, delete) as form posts to App.API_QCAPP, each
 * tagged by a cmd value and carrying App.TOKEN and the company ID. Every method posts a loading
 * Resource to a new MutableLiveData and returns it at once, while the request runs on the RxJava
 * io scheduler. A per-call deserializer turns the JSON payload into the result type. The
 * response-or-error pair then goes to parseApiResponse together with that same LiveData. No state
 * is shared between calls.
 */
package id.web.aplikasi.appqc.repository

import android.arch.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxObject as rx_object
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.Control
import io.reactivex.schedulers.Schedulers

class ApiControl {



    fun list(query :String):MutableLiveData<Resource<List<Control>>>{

        val data = MutableLiveData<Resource<List<Control>>>()
        // Queued before the request is sent, so observers of the returned object get loading
        // first.
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.DeserializerList<Control>()
        // Maps each array element to a Control with a fresh Gson, keeping order; three elements
        // give three Controls, and an empty array gives an empty list.
        deserializer.setMyParser(fun (it : JsonArray) :List<Control> {
            val rst = ArrayList<Control>()
            for (el in it) {
                val inst = Gson().fromJson(el,Control::class.java)
                rst.add(inst)
            }
            return rst.toList()
        })

        val valuePairs = listOf("cmd" to "control-list",
                "token" to App.TOKEN,
                "companyID" to App.COMPANY?.companyID,
                "query" to query)

        // subscribeOn runs the post and deserializing on an io thread, so this method returns
        // before any result arrives.
        App.API_QCAPP.httpPost(valuePairs).rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe{ res ->
                    val (resp,err) = res
                    // The Fuel result is split into a response value and an error, and both are
                    // passed on with data.
                    parseApiResponse(resp,err,data)
                }
        return data
    }

    fun edit(control: Control) : MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>()
        // The object's content is ignored; any successful parse yields the literal OK.
        deserializer.setMyParser(fun (it : JsonObject) :String {
            return "OK"
        })

        // Unlike add, this includes controlID alongside the three editable fields.
        val valuePairs = listOf("cmd" to "control-edit",
                "token" to App.TOKEN,
                "companyID" to App.COMPANY?.companyID,
                "controlID" to control.controlID,
                "controlName" to control.controlName,
                "controlPxName" to control.controlPxName,
                "controlReagentID" to control.controlReagentID
        )

        App.API_QCAPP.httpPost(valuePairs).rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe{ res ->
                    val (resp,err) = res
                    parseApiResponse(resp,err,data)
                }
        return data
    }

    fun add(control: Control) : MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.setMyParser(fun (it : JsonObject) :String {
            return "OK"
        })

        // Carries no controlID, unlike edit.
        val valuePairs = listOf("cmd" to "control-add",
                "token" to App.TOKEN,
                "companyID" to App.COMPANY?.companyID,
                "controlName" to control.controlName,
                "controlPxName" to control.controlPxName,
                "controlReagentID" to control.controlReagentID
        )

        App.API_QCAPP.httpPost(valuePairs).rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe{ res ->
                    val (resp,err) = res
                    parseApiResponse(resp,err,data)
                }
        return data
    }

    fun delete(control: Control) : MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.setMyParser(fun (it : JsonObject) :String {
            return "OK"
        })

        // Only controlID is sent for the control; its other fields are left out.
        val valuePairs = listOf("cmd" to "control-delete",
                "token" to App.TOKEN,
                "companyID" to App.COMPANY?.companyID,
                "controlID" to control.controlID
        )

        App.API_QCAPP.httpPost(valuePairs).rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe{ res ->
                    val (resp,err) = res
                    parseApiResponse(resp,err,data)
                }
        return data
    }


}
