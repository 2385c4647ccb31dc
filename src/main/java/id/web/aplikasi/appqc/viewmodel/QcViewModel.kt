/*
 * Drives the QC flow through three independent switchMap chains. A text query finds controls, a
 * control ID loads QC entries, and a QC ID loads that entry's comments. Writes for entries and
 * comments go straight to apiQc and return its status LiveData, and selectedControl and selected
 * hold the current picks.
 */
package id.web.aplikasi.appqc.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel

import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.Comment
import id.web.aplikasi.appqc.model.Control
import id.web.aplikasi.appqc.model.Qc
import id.web.aplikasi.appqc.repository.ApiQc

class QcViewModel(val apiQc: ApiQc) : ViewModel() {
    val queryControl = MutableLiveData<String>()
    val selectedControl= MutableLiveData<Control>()
    val list_control = Transformations.switchMap(queryControl) { apiQc.list_control(it) }

    val queryQcControlID = MutableLiveData<Int>()
    val selected = MutableLiveData<Qc>()
    /**
     * This chain is keyed by an Int control ID rather than text, and list emits nothing until
     * queryQcControlID is set.
     */
    val list = Transformations.switchMap(queryQcControlID) { apiQc.list(it) }

    val queryQcIDForComment=MutableLiveData<Int>()
    /**
     * Comments reload only when a QC ID is posted, so after add_comment or delete_comment a caller
     * must post the ID again to see the change.
     */
    val list_comment=Transformations.switchMap(queryQcIDForComment){apiQc.list_comment(it)}


    fun add(cur_qc: Qc): MutableLiveData<Resource<String>> {
        return apiQc.add(cur_qc)
    }

    fun edit(cur_qc: Qc): MutableLiveData<Resource<String>> {
        return apiQc.edit(cur_qc)
    }

    fun delete_comment(item: Comment): MutableLiveData<Resource<String>> {
        return apiQc.delete_comment(item)
    }

    /**
     * This takes the target Qc plus raw text rather than a Comment object, whereas delete_comment
     * takes an existing Comment.
     */
    fun add_comment(qc: Qc, comment: String): MutableLiveData<Resource<String>> {
        return apiQc.add_comment(qc,comment)
    }

    fun delete(qc: Qc): MutableLiveData<Resource<String>> {
        return apiQc.delete(qc)

    }


}
