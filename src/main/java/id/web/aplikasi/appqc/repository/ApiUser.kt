/*
 * Sends user commands (list, level lookup, parent lookup, add, edit, delete, profile update) as
 * form POSTs to App.API_QCAPP and returns each result as LiveData of Resource. Every method
 * follows the same sequence: create a MutableLiveData, post a loading Resource, build a
 * deserializer whose parser produces the result type, then post the command with App.TOKEN and the
 * company ID. An io-scheduler subscription passes the response and error to parseApiResponse
 * together with that LiveData. The LiveData is returned before the request finishes, so callers
 * must observe it rather than read it once.
 */
package id.web.aplikasi.appqc.repository

import android.arch.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxObject as rx_object
import com.google.gson.Gson
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.base.md5
import id.web.aplikasi.appqc.model.User
import id.web.aplikasi.appqc.model.UserLevel
import io.reactivex.schedulers.Schedulers

/**
 * Holds no fields, so each call gets its own LiveData and deserializer and calls do not share
 * result state.
 */
class ApiUser {
    fun list(query:String):MutableLiveData<Resource<List<User>>>{
        val data = MutableLiveData<Resource<List<User>>>()
        // postValue is safe from any thread, and it lets observers see the loading state before
        // the background callback delivers the outcome.
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.DeserializerList<User>()
        // Each element the deserializer hands over becomes a User through a fresh Gson, in server
        // order, and an empty payload yields an empty list.
        deserializer.setMyParser {
            var rst = ArrayList<User>()
            it.forEach {
                val user = Gson().fromJson(it, User::class.java)
                rst.add(user)
            }
            rst.toList()
        }
        // App.TOKEN and App.COMPANY are read at call time, so a null COMPANY puts a null companyID
        // into the parameter list.
        App.API_QCAPP.httpPost(listOf(
                "cmd" to "user-list",
                "query" to query,
                "token" to App.TOKEN,
                "companyID" to App.COMPANY?.companyID
        ))
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe{
                    res ->
                    val (resp, err) = res
                    parseApiResponse(resp, err, data)
                }
        return data
    }

    /**
     * Same flow as list, but with the user-lookup_level command and UserLevel elements.
     */
    fun lookupLevel(query: String): MutableLiveData<Resource<List<UserLevel>>> {
        val data = MutableLiveData<Resource<List<UserLevel>>>()
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.DeserializerList<UserLevel>()
        deserializer.setMyParser {
            var rst = ArrayList<UserLevel>()
            it.forEach {
                val userLevel = Gson().fromJson(it, UserLevel::class.java)
                rst.add(userLevel)
            }
            rst.toList()
        }
        App.API_QCAPP.httpPost(listOf(
                "cmd" to "user-lookup_level",
                "query" to query,
                "token" to App.TOKEN,
                "companyID" to App.COMPANY?.companyID
        ))
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe{
                    res ->
                    val (resp, err) = res
                    parseApiResponse(resp, err, data)
                }
        return data
    }

    fun edit(user: User): MutableLiveData<Resource<String>>{
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.Deserializer<String>()
        // The payload is ignored and success always carries the constant "OK", so callers learn
        // only success or failure.
        deserializer.setMyParser {
            "OK"
        }
        // userPassword is sent exactly as stored on the User, with no hashing, unlike
        // updateProfile.
        App.API_QCAPP.httpPost(listOf(
                "cmd" to "user-edit",
                "token" to App.TOKEN,
                "companyID" to App.COMPANY?.companyID,
                "userID" to user.userID,
                "userName" to user.userName,
                "userLogin" to user.userLogin,
                "userUserLevelID" to user.userUserLevelID,
                "userParentID" to user.userParentID,
                "userPassword" to user.userPassword
        ))
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe{
                    res ->
                    val (resp, err) = res
                    parseApiResponse(resp, err, data)
                }
        return data
    }

    /**
     * Same parameters as edit except userID, since the new user has none yet.
     */
    fun add(user: User): MutableLiveData<Resource<String>>{
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.setMyParser {
            "OK"
        }
        App.API_QCAPP.httpPost(listOf(
                "cmd" to "user-add",
                "token" to App.TOKEN,
                "companyID" to App.COMPANY?.companyID,
                "userName" to user.userName,
                "userLogin" to user.userLogin,
                "userUserLevelID" to user.userUserLevelID,
                "userParentID" to user.userParentID,
                "userPassword" to user.userPassword
        ))
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe{
                    res ->
                    val (resp, err) = res
                    parseApiResponse(resp, err, data)
                }
        return data
    }

    /**
     * Only userID identifies the target; the other User fields are not sent.
     */
    fun delete(user: User): MutableLiveData<Resource<String>>{
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.setMyParser {
            "OK"
        }
        App.API_QCAPP.httpPost(listOf(
                "cmd" to "user-delete",
                "token" to App.TOKEN,
                "companyID" to App.COMPANY?.companyID,
                "userID" to user.userID
        ))
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe{
                    res ->
                    val (resp, err) = res
                    parseApiResponse(resp, err, data)
                }
        return data
    }

    /**
     * userID is nullable and goes into the request as given, for example null when no existing
     * user is involved.
     */
    fun lookupParent(userLevelID: Int, userID: Int?): MutableLiveData<Resource<List<User>>> {
        val data = MutableLiveData<Resource<List<User>>>()
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.DeserializerList<User>()
        deserializer.setMyParser {
            var rst = ArrayList<User>()
            it.forEach {
                val user = Gson().fromJson(it, User::class.java)
                rst.add(user)
            }
            rst.toList()
        }
        App.API_QCAPP.httpPost(listOf(
                "cmd" to "user-lookup_parent",
                "userUserLevelID" to userLevelID,
                "token" to App.TOKEN,
                "userID" to userID,
                "companyID" to App.COMPANY?.companyID
        ))
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe{
                    res ->
                    val (resp, err) = res
                    parseApiResponse(resp, err, data)
                }
        return data
    }

    /**
     * Only name, login, password and picture are sent, so level and parent are left out of this
     * request.
     */
    fun updateProfile(user: User, password: String, picture: String?): MutableLiveData<Resource<String>>{
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))
        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.setMyParser {
            "OK"
        }
        // A non-empty password is sent as its MD5 hash
        val md5Password = if(password != "") password.md5() else ""
        // A null picture is sent as an empty string, so the picture parameter is always present.
        val sPicture = if(picture != null) picture else ""
        App.API_QCAPP.httpPost(listOf(
                "cmd" to "user-edit_profile",
                "token" to App.TOKEN,
                "companyID" to App.COMPANY?.companyID,
                "userID" to user.userID,
                "userName" to user.userName,
                "userLogin" to user.userLogin,
                "password" to md5Password,
                "picture" to sPicture
        ))
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe{
                    // Error and success handling are identical to the other commands because they
                    // all go through parseApiResponse.
                    res ->
                    val (resp, err) = res
                    parseApiResponse(resp, err, data)
                }
        return data
    }
}
