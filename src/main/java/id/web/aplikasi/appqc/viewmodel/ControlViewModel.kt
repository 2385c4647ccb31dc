/*
 * Exposes control records to the UI. Setting query starts a repository search whose results appear
 * on list. add, edit and delete pass a Control straight to apiControl and return the status
 * LiveData that apiControl gives back.
 */
package id.web.aplikasi.appqc.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel

import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.Control
import id.web.aplikasi.appqc.repository.ApiControl

class ControlViewModel(val apiControl: ApiControl) :ViewModel(){
    val query= MutableLiveData<String>()
    val list:LiveData<Resource<List<Control>>> =
        Transformations.switchMap(query){ apiControl.list(it)}
    val selected: MutableLiveData<Control> = MutableLiveData()


    fun edit(control: Control): MutableLiveData<Resource<String>> {
        return apiControl.edit(control)
    }

    fun add(control: Control): MutableLiveData<Resource<String>> {
        return apiControl.add(control)
    }

    fun delete(control: Control): MutableLiveData<Resource<String>> {
        return apiControl.delete(control)
    }
}
