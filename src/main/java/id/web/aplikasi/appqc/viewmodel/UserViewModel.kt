/*
 * Exposes user management operations to the UI by forwarding each call to ApiUser and returning
 * its LiveData of Resource results. The query LiveData drives the list field: each new query value
 * starts a fresh apiUser.list call through switchMap, so list stays empty until query is set.
 */
package id.web.aplikasi.appqc.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel

import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.User
import id.web.aplikasi.appqc.model.UserLevel
import id.web.aplikasi.appqc.repository.ApiUser

class UserViewModel (val apiUser: ApiUser) : ViewModel(){

    var query : MutableLiveData<String>
    var list : LiveData<Resource<List<User>>>
    /**
     * Holds the user picked in the UI; nothing in this class reads or writes it.
     */
    val selected = MutableLiveData<User>()
    init{
        // Assigned before list so that switchMap receives an initialized query source.
        query = MutableLiveData()
        // Reload the user list whenever the query changes
        list = Transformations.switchMap(query,
            { list(it) })
    }
    fun add(user: User): MutableLiveData<Resource<String>> {
        return apiUser.add(user)
    }

    fun edit(user: User): MutableLiveData<Resource<String>> {
        return apiUser.edit(user)
    }

    fun delete(user: User): MutableLiveData<Resource<String>> {
        return apiUser.delete(user)
    }

    fun list(query: String): MutableLiveData<Resource<List<User>>> {
        return apiUser.list(query)
    }

    fun lookupLevel(query: String): MutableLiveData<Resource<List<UserLevel>>> {
        return apiUser.lookupLevel(query)
    }

    /**
     * userID may be null; it is passed unchanged to apiUser.lookupParent.
     */
    fun lookupParent(userLevelID: Int, userID: Int?): MutableLiveData<Resource<List<User>>> {
        return apiUser.lookupParent(userLevelID, userID)
    }

    fun updateProfile(user: User, password: String, picture: String?): MutableLiveData<Resource<String>> {
        return apiUser.updateProfile(user, password, picture)
    }

}
