/*
 * Handles session calls. login sends credentials to apiSystem, while logout and isLogin send the
 * stored App.TOKEN; each returns a LiveData carrying a UserCompany result.
 */
package id.web.aplikasi.appqc.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.repository.ApiSystem
import id.web.aplikasi.appqc.repository.UserCompany

class SystemViewModel(val apiSystem: ApiSystem):ViewModel(){
    fun login(login:String,password:String):MutableLiveData<Resource<UserCompany>> {
        return apiSystem.login(login,password)
    }
    /**
     * App.TOKEN is read at each call, so logout and isLogin use whatever token is current at that
     * moment.
     */
    fun logout() :MutableLiveData<Resource<UserCompany>>{
        return apiSystem.logout(App.TOKEN)
    }
    fun isLogin(): MutableLiveData<Resource<UserCompany>>{
        return apiSystem.isLogin(App.TOKEN)
    }
}
