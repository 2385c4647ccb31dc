/*
 * Provides methode screens with a query-driven list and a held selection. Each string posted to
 * query reruns apiMethode.list, and edit, add and delete pass a Methode to the repository and
 * return its status LiveData.
 */
package id.web.aplikasi.appqc.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel

import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.Methode
import id.web.aplikasi.appqc.repository.ApiMethode

class MethodeViewModel(val apiMethode: ApiMethode): ViewModel() {
    val query= MutableLiveData<String>()
    /**
     * Each new query value replaces the observed source, so results from an earlier search stop
     * reaching list.
     */
    val list = Transformations.switchMap(query){ apiMethode.list(it)}
    val selected = MutableLiveData<Methode>()


    fun edit(methode: Methode): MutableLiveData<Resource<String>> {
        return apiMethode.edit(methode)
    }

    fun add(methode: Methode): MutableLiveData<Resource<String>> {
        return apiMethode.add(methode)
    }

    fun delete(methode: Methode): MutableLiveData<Resource<String>> {
        return apiMethode.delete(methode)
    }
}
