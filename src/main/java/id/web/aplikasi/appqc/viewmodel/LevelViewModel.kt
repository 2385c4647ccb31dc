/*
 * Serves level screens the same way as the other list ViewModels. query drives apiLevel.list
 * through switchMap, selected keeps the chosen Level, and the write calls return the repository's
 * status LiveData.
 */
package id.web.aplikasi.appqc.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel

import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.Level
import id.web.aplikasi.appqc.repository.ApiLevel

class LevelViewModel(val apiLevel: ApiLevel):ViewModel() {
    var query= MutableLiveData<String>()
    /**
     * list is built once from the current query object; reassigning query to a new MutableLiveData
     * does not rewire list.
     */
    var list = Transformations.switchMap(query){ apiLevel.list(it)}
    var selected = MutableLiveData<Level>()


    fun add(level: Level): MutableLiveData<Resource<String>> {
        return apiLevel.add(level)
    }

    fun edit(level: Level): MutableLiveData<Resource<String>> {
        return apiLevel.edit(level)
    }

    fun delete(level: Level): MutableLiveData<Resource<String>> {
        return apiLevel.delete(level)
    }
}
