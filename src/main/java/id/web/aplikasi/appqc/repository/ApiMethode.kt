/*
 * Wraps the QC API commands methode-list, methode-add, methode-edit and methode-delete as form
 * POSTs that carry the session token and the current company ID. Each method creates a
 * MutableLiveData and posts a loading Resource to it. It then starts the request on the RxJava IO
 * scheduler and returns the LiveData before any reply arrives. The reply goes through an
 * ApiResponse deserializer set up with a parser for that call. The parsed value, any error and the
 * same LiveData then go to parseApiResponse.
 */
package id.web.aplikasi.appqc.repository

import android.arch.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxObject as rx_object
import com.google.gson.Gson
import com.google.gson.JsonObject
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.Methode
import io.reactivex.schedulers.Schedulers

class ApiMethode {
    /**
     * The list is delivered through the returned LiveData, not the return value, and query is
     * passed to the server unchanged.
     */
    fun list(query:String) : MutableLiveData<Resource<List<Methode>>>{
        val data = MutableLiveData<Resource<List<Methode>>>()
        // postValue is used because it may be called from any thread, and the later update comes
        // from an IO thread. Observers see loading before the network result.
        data.postValue(Resource.loading(null))
        val deserialiser = ApiResponse.DeserializerList<Methode>().apply {
            // Each element of the array handed to the parser becomes one Methode through Gson, so
            // a reply with three elements yields a three-item list in the same order.
            setMyParser(parser = fun(it): List<Methode>{
                val rst = ArrayList<Methode>()
                it.forEach { el->
                    var methode = Gson().fromJson<Methode>(el,Methode::class.java)
                    rst.add(methode)
                }
                return rst.toList()
            })
        }

        // App.COMPANY?.companyID makes this pair's value null when no company is set. subscribe
        // keeps no Disposable, so nothing here can cancel the request.
        App.API_QCAPP.httpPost(listOf("cmd" to "methode-list", "query" to query, "token" to App.TOKEN, "companyID" to App.COMPANY?.companyID))
                .rx_object(deserialiser).subscribeOn(Schedulers.io())
                .subscribe { res ->
                    val (resp, err) = res
                    // Destructuring splits the result into resp and err. parseApiResponse is the
                    // only call after the loading post that receives data.
                    resp.parseApiResponse(err, data)
                }
        return data
    }

    fun add(methode: Methode): MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>().apply {
            // The reply body is ignored: any response the deserializer accepts yields the constant
            // "OK", so observers learn only that the add went through.
            setMyParser(parser = fun (it: JsonObject): String = "OK")
        }

        // Only methodeName is sent, with no methodeID.
        App.API_QCAPP.httpPost(listOf("cmd" to "methode-add", "token" to App.TOKEN, "companyID" to App.COMPANY?.companyID,
                "methodeName" to methode.methodeName))
                .rx_object(deserializer).subscribeOn(Schedulers.io())
                .subscribe { res ->
                    val (resp, err) = res
                    resp.parseApiResponse(err, data)
                }
        return data

    }

    fun edit(methode: Methode):MutableLiveData<Resource<String>>{
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>().apply {
            setMyParser(parser = fun (it: JsonObject): String = "OK")
        }

        // edit sends methodeID together with the new methodeName, while delete sends only
        // methodeID.
        App.API_QCAPP.httpPost(listOf("cmd" to "methode-edit", "token" to App.TOKEN, "companyID" to App.COMPANY?.companyID,
                "methodeID" to methode.methodeID,"methodeName" to methode.methodeName))
                .rx_object(deserializer).subscribeOn(Schedulers.io())
                .subscribe { res ->
                    val (resp, err) = res
                    resp.parseApiResponse(err, data)
                }
        return data
    }

    fun delete(methode: Methode):MutableLiveData<Resource<String>>{
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>().apply {
            setMyParser(parser = fun (it: JsonObject): String = "OK")
        }

        App.API_QCAPP.httpPost(listOf("cmd" to "methode-delete", "token" to App.TOKEN, "companyID" to App.COMPANY?.companyID,
                "methodeID" to methode.methodeID))
                .rx_object(deserializer).subscribeOn(Schedulers.io())
                .subscribe { res ->
                    val (resp, err) = res
                    resp.parseApiResponse(err, data)
                }
        return data
    }
}
