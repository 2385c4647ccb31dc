/*
 * Backs group screens with a searchable list and a held selection. Posting a value to query reruns
 * apiGroupPx.list. add, edit and delete forward a GroupPx to the repository unchanged and return
 * its status LiveData.
 */
package id.web.aplikasi.appqc.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel

import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.GroupPx
import id.web.aplikasi.appqc.repository.ApiGroupPx

class GroupPxViewModel(val apiGroupPx: ApiGroupPx): ViewModel() {
    val query= MutableLiveData<String>()
    /**
     * list emits nothing until query is first set, and it always reflects only the latest query.
     */
    val list = Transformations.switchMap(query){ apiGroupPx.list(it)}
    val selected = MutableLiveData<GroupPx>()


    fun add(groupPx: GroupPx): MutableLiveData<Resource<String>> {
            return apiGroupPx.add(groupPx)
    }

    fun edit(groupPx: GroupPx): MutableLiveData<Resource<String>> {
        return apiGroupPx.edit(groupPx)
    }

    fun delete(groupPx: GroupPx): MutableLiveData<Resource<String>> {
        return apiGroupPx.delete(groupPx)
    }
}
