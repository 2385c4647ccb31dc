/*
 * Fetches report definitions and lookup rows from the QC API. sync_list and sync_sp make blocking
 * POSTs with responseString and parse the JSON by hand. They return an empty list on a transport
 * error or an "ERR" status, so callers cannot tell failure apart from no rows. lookup sends the
 * report-sp command asynchronously instead, using the same LiveData and deserializer flow as the
 * other repository classes.
 */
package id.web.aplikasi.appqc.repository

import android.arch.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxObject as rx_object
import com.github.salomonbrys.kotson.get
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.Report
import id.web.aplikasi.appqc.model.ReportLookup
import id.web.aplikasi.appqc.model.ReportParam
import io.reactivex.schedulers.Schedulers

class ApiReport {
    /**
     * Blocks the calling thread until the server answers, so it has to run off Android's main
     * thread.
     */
    fun sync_list(query:String) : List<Report>{
        val (_, _, result) = App.API_QCAPP.httpPost(listOf("cmd" to "report-list", "token" to App.TOKEN, "companyID" to App.COMPANY?.companyID, "query" to query))
                .responseString()
        val (str,err) = result
        if (err!=null){
            return emptyList()
        }
        // if api error
        val obj = Gson().fromJson<JsonObject>(str,JsonObject::class.java)
        val status = obj["status"]
        // Only the exact status "ERR" counts as failure; any other status falls through to reading
        // data.
        if (status.asString=="ERR") {
            return emptyList()
        }
        // if api berhasil
        val a_obj = obj["data"].asJsonArray
        val rst = ArrayList<Report>()
        a_obj.forEach {el->
            val report = Gson().fromJson<Report>(el,Report::class.java)
            // The param array is read from the raw element and rebuilt through Gson into a fresh
            // ArrayList, replacing whatever Gson put in report.param. An element holding two
            // params ends with a two-entry list.
            val a_param = el["param"].asJsonArray
            report.param = ArrayList<ReportParam>()
            for(e_prm in a_param){
                val prm = Gson().fromJson<ReportParam>(e_prm, ReportParam::class.java)
                report.param.add(prm)
            }
            rst.add(report)
        }
        return rst.toList()
    }

    fun sync_sp(sp_name:String, query:String):List<ReportLookup>{
        // Same blocking flow as sync_list, with sp_name added to the request and each data element
        // mapped straight to a ReportLookup.
        val (_, _, result) = App.API_QCAPP.httpPost(listOf("cmd" to "report-sp", "token" to App.TOKEN, "companyID" to App.COMPANY?.companyID,"sp_name" to sp_name, "query" to query))
                .responseString()
        val (str,err) = result
        if (err!=null){
            return emptyList()
        }
        // if api error
        val obj = Gson().fromJson<JsonObject>(str,JsonObject::class.java)
        val status = obj["status"]
        if (status.asString=="ERR") {
            return emptyList()
        }
        // if api berhasil
        val a_obj = obj["data"].asJsonArray
        val rst = ArrayList<ReportLookup>()
        a_obj.forEach {el->
            val lkp = Gson().fromJson<ReportLookup>(el,ReportLookup::class.java)
            rst.add(lkp)
        }
        return rst.toList()
    }

    fun lookup(query:String):MutableLiveData<Resource<List<ReportLookup>>>{
        val data = MutableLiveData<Resource<List<ReportLookup>>>()
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.DeserializerList<ReportLookup>().apply{
            setMyParser(parser = fun (it:JsonArray):List<ReportLookup>{
                val rst= ArrayList<ReportLookup>()
                it.forEach {el->
                    val lkp = Gson().fromJson<ReportLookup>(el,ReportLookup::class.java)
                    rst.add(lkp)
                }
                return rst.toList()
            })
        }
        // Unlike sync_sp, no sp_name is sent. The request runs on the IO scheduler while the
        // LiveData holding the loading state is returned at once.
        App.API_QCAPP.httpPost(listOf("cmd" to "report-sp","token" to App.TOKEN,"companyID" to App.COMPANY?.companyID, "query" to query))
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe { res->
                    val (resp,err) = res
                    // The subscription is not kept, so this call cannot be cancelled from here.
                    resp.parseApiResponse(err,data)
                }
        return data

    }
}
