/*
 * Wraps the level list, add, edit and delete calls to the QC app API as LiveData. Each method
 * creates a new MutableLiveData and posts a loading state. It then sends a form POST with a "cmd"
 * name, the session token and the current company ID, and deserializes the reply on an IO thread.
 * The subscriber passes the response, the error and that same LiveData to parseApiResponse.
 * Callers get the LiveData at once and see later values as the request ends. No state is kept
 * between calls.
 */
package id.web.aplikasi.appqc.repository

import android.arch.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxObject as rx_object
import com.google.gson.Gson
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.Level
import io.reactivex.schedulers.Schedulers

class ApiLevel {
    fun list(query: String): MutableLiveData<Resource<List<Level>>> {
        val data = MutableLiveData<Resource<List<Level>>>()

        // Loading is posted before the request starts, so observers see it before any result.
        // postValue hands the value to the main thread, so it also works from the IO thread used
        // below.
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.DeserializerList<Level>()
        // Converts each element of the JSON array into a Level with Gson, keeping array order. An
        // empty array gives an empty list.
        deserializer.parser = { js ->
            val rst = arrayListOf<Level>()

            js.forEach { json ->
                val inst: Level = Gson().fromJson(json, Level::class.java)

                rst.add(inst)
            }

            rst.toList()
        }

        // also returns data at once while the request runs in the background, so the method never
        // blocks on the network.
        return data.also {
            // companyID is null when App.COMPANY is null. The query string is sent exactly as
            // given.
            App.API_QCAPP.httpPost(listOf("cmd" to "level-list",
                    "token" to App.TOKEN,
                    "companyID" to App.COMPANY?.companyID,
                    "query" to query))
                    .rx_object(deserializer)
                    .subscribeOn(Schedulers.io())
                    .subscribe { (resp, err) ->
                        parseApiResponse(resp, err, data)
                    }
        }

    }

    fun edit(level: Level): MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()

        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>()
        // The parser ignores the reply body, so any reply that deserializes becomes the fixed
        // string "OK".
        deserializer.parser = { "OK" }

        return data.also {
            // levelID identifies the row to change. The other fields carry the new values.
            App.API_QCAPP.httpPost(listOf("cmd" to "level-edit",
                    "token" to App.TOKEN,
                    "companyID" to App.COMPANY?.companyID,
                    "levelID" to level.levelID,
                    "levelGroupPxID" to level.levelGroupPxID,
                    "levelShortName" to level.levelShortName,
                    "levelName" to level.levelName))
                    .rx_object(deserializer)
                    .subscribeOn(Schedulers.io())
                    .subscribe { (resp, err) ->
                        parseApiResponse(resp, err, data)
                    }
        }
    }

    fun add(level: Level): MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()

        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.parser = { "OK" }

        return data.also {
            // Unlike edit, no levelID is sent here.
            App.API_QCAPP.httpPost(listOf("cmd" to "level-add",
                    "token" to App.TOKEN,
                    "companyID" to App.COMPANY?.companyID,
                    "levelGroupPxID" to level.levelGroupPxID,
                    "levelShortName" to level.levelShortName,
                    "levelName" to level.levelName))
                    .rx_object(deserializer)
                    .subscribeOn(Schedulers.io())
                    .subscribe { (resp, err) ->
                        parseApiResponse(resp, err, data)
                    }
        }
    }

    fun delete(level: Level): MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()

        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.parser = { "OK" }

        return data.also {
            // Only levelID identifies the level. The other Level fields are not sent.
            App.API_QCAPP.httpPost(listOf("cmd" to "level-delete",
                    "token" to App.TOKEN,
                    "companyID" to App.COMPANY?.companyID,
                    "levelID" to level.levelID))
                    .rx_object(deserializer)
                    .subscribeOn(Schedulers.io())
                    .subscribe { (resp, err) ->
                        parseApiResponse(resp, err, data)
                    }
        }

    }
}
