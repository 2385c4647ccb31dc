/*
 * Sends the backend's system commands (login, logout and session check) as POST requests to
 * App.BASE_URL and exposes each result as LiveData. Each method creates its LiveData and posts
 * loading. It then builds a Deserializer whose parser reads the user and company objects from the
 * reply's data into a UserCompany, and sends the request through Fuel's Rx binding on the IO
 * scheduler. The callback hands the reply or the FuelError to parseApiResponse, which posts
 * success or error onto the same LiveData. The method returns before the request finishes.
 */
package id.web.aplikasi.appqc.repository

import android.arch.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxObject as rx_object
import com.google.gson.Gson
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.Company
import id.web.aplikasi.appqc.model.User
import io.reactivex.schedulers.Schedulers

class ApiSystem {

    fun login(login: String, password: String): MutableLiveData<Resource<UserCompany>> {
        val data = MutableLiveData<Resource<UserCompany>>()
        data.postValue(Resource.loading(null))
        var deserializer = ApiResponse.Deserializer<UserCompany>()
        deserializer.setMyParser( { el->
            var rst = UserCompany()
            // Gson returns null for a null element, so a reply missing "user" or "company" leaves
            // that field null instead of throwing.
            rst.user = Gson().fromJson(el["user"], User::class.java)
            rst.company = Gson().fromJson(el["company"], Company::class.java)
            rst
        })
        // The cmd value selects the server action, and the other pairs travel as request
        // parameters next to it.
        val params = listOf("cmd" to "system-login", "login" to login, "password" to password)
        App.BASE_URL.httpPost(params)
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe { result ->
                    val (resp, err) = result
                    // The Result splits into the parsed ApiResponse and a FuelError, and only one
                    // of them is non-null.
                    parseApiResponse(resp, err, data)
        }
        return data
    }

    fun logout(token: String): MutableLiveData<Resource<UserCompany>> {
        val data = MutableLiveData<Resource<UserCompany>>()
        data.postValue(Resource.loading(null))
        var deserializer = ApiResponse.Deserializer<UserCompany>()
        // With no data in the reply, this parser receives the one-key acknowledgement object, so
        // user and company both end up null.
        deserializer.setMyParser( { el->
            var rst = UserCompany()
            rst.user = Gson().fromJson(el["user"], User::class.java)
            rst.company = Gson().fromJson(el["company"], Company::class.java)
            rst
        })

        val params = listOf("cmd" to "system-logout", "token" to token)
        App.BASE_URL.httpPost(params)
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe { result ->
                    val (resp, err) = result
                    parseApiResponse(resp, err, data)
                }
        return data
    }

    fun isLogin(token: String): MutableLiveData<Resource<UserCompany>> {
        val data = MutableLiveData<Resource<UserCompany>>()
        data.postValue(Resource.loading(null))
        var deserializer = ApiResponse.Deserializer<UserCompany>()
        deserializer.setMyParser( { el->
            var rst = UserCompany()
            rst.user = Gson().fromJson(el["user"], User::class.java)
            rst.company = Gson().fromJson(el["company"], Company::class.java)
            rst
        })

        // The caller learns whether the token still holds only from success versus error on the
        // returned LiveData.
        val params = listOf("cmd" to "system-is_login", "token" to token)
        App.BASE_URL.httpPost(params)
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe { result ->
                    val (resp, err) = result
                    parseApiResponse(resp, err, data)
                }
        return data
    }
}
