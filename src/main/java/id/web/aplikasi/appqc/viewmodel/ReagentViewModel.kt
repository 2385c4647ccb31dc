/*
 * Supports listing and editing reagents, plus the lookups a reagent form needs: instruments,
 * methods, group entries, levels and rules. The list follows query through switchMap. Each lookup
 * call instead returns the repository's LiveData directly, and nothing here keeps or switches it.
 * selected and edited hold Reagent values separately.
 */
package id.web.aplikasi.appqc.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel

import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.GroupPx
import id.web.aplikasi.appqc.model.Instrument
import id.web.aplikasi.appqc.model.Level
import id.web.aplikasi.appqc.model.Methode
import id.web.aplikasi.appqc.model.Reagent
import id.web.aplikasi.appqc.model.Rule
import id.web.aplikasi.appqc.repository.ApiReagent

class ReagentViewModel(val apiReagent: ApiReagent):ViewModel() {
    val query = MutableLiveData<String>()
    val list = Transformations.switchMap(query) { apiReagent.list(it) }
    val selected = MutableLiveData<Reagent>()
    /**
     * edited is kept apart from selected; nothing shown here writes it, so its value comes only
     * from callers.
     */
    var edited= MutableLiveData<Reagent>()


    fun edit(reagent: Reagent): MutableLiveData<Resource<String>> {
        return apiReagent.edit(reagent)
    }

    fun add(reagent: Reagent): MutableLiveData<Resource<String>> {
        return apiReagent.add(reagent)
    }

    fun delete(reagent: Reagent): MutableLiveData<Resource<String>> {
        return apiReagent.delete(reagent)
    }

    /**
     * Unlike list, lookups are not tied to query or retained here, so each call's result must be
     * observed on its own. Repeated calls are not merged the way switchMap merges list.
     */
    fun lookup_instrument(query: String): MutableLiveData<Resource<List<Instrument>>> {
        return apiReagent.lookup_instrument(query)
    }

    fun lookup_methode(query: String): MutableLiveData<Resource<List<Methode>>> {
        return apiReagent.lookup_methode(query)
    }

    fun lookup_group_px(query: String): MutableLiveData<Resource<List<GroupPx>>> {
        return apiReagent.lookup_group_px(query)
    }

    /**
     * query, groupPxID and reagentID go to apiReagent unchanged, and nothing here validates them.
     */
    fun lookup_level(query: String, groupPxID: Int, reagentID: Int):MutableLiveData<Resource<List<Level>>> {
        return apiReagent.lookup_level(query,groupPxID,reagentID)
    }

    /**
     * Rules are scoped only by reagentID, while lookup_level also needs groupPxID.
     */
    fun lookup_rule(query: String, reagentID: Int): MutableLiveData<Resource<List<Rule>>> {
        return apiReagent.lookup_rule(query,reagentID)
    }
}
