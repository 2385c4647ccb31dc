/*
 * Wraps the server's reagent commands as Android LiveData sources. Each method creates a
 * MutableLiveData, posts a loading Resource, and configures an ApiResponse deserializer with a
 * parser for the expected payload. It then sends a form POST to App.API_QCAPP carrying a "cmd"
 * name plus App.TOKEN and the current company ID, and passes the response, the error and the
 * LiveData to parseApiResponse on an RxJava IO thread. Callers get the LiveData back before the
 * request finishes and must observe it for the outcome. A reagent's levels and rules travel as
 * nested JSON: list reads them from per-element "level" and "rule" arrays, and add and edit send
 * them as JSON strings in form fields.
 */
package id.web.aplikasi.appqc.repository

import android.arch.lifecycle.MutableLiveData

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxObject as rx_object
import com.github.salomonbrys.kotson.jsonArray
import com.google.gson.Gson
import com.google.gson.JsonArray

import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.GroupPx
import id.web.aplikasi.appqc.model.Instrument
import id.web.aplikasi.appqc.model.Level
import id.web.aplikasi.appqc.model.Methode
import id.web.aplikasi.appqc.model.Reagent
import id.web.aplikasi.appqc.model.ReagentLevel
import id.web.aplikasi.appqc.model.ReagentRule
import id.web.aplikasi.appqc.model.Rule

import io.reactivex.schedulers.Schedulers

/**
 * Stateless. Every call reads App.TOKEN and App.COMPANY at the moment it is made, so they must
 * already be set before any method runs.
 */
class ApiReagent {
    /**
     * Returns at once with a loading Resource. The reagent list arrives later through
     * parseApiResponse. The query text is forwarded to the server unchanged.
     */
    fun list(query: String): MutableLiveData<Resource<List<Reagent>>> {
        val data = MutableLiveData<Resource<List<Reagent>>>()
        data.postValue(Resource.loading(null))

        // The list deserializer gives the parser the response's JSON array. Whatever list the
        // parser returns becomes the payload.
        val deserializer = ApiResponse.DeserializerList<Reagent>()
        deserializer.setMyParser { it: JsonArray ->
            val rst = ArrayList<Reagent>()
            for (el in it) {
                // Gson fills only the flat fields here. Levels and rules are rebuilt by hand below
                // and then assigned over whatever Gson produced for them.
                val reagent = Gson().fromJson(el, Reagent::class.java)

                // Each reagent element must carry a "level" array. An empty array yields an empty
                // levels list, while a missing key fails when asJsonArray is called on the absent
                // value.
                val aLevel = el.asJsonObject.get("level").asJsonArray
                val rstLvl = ArrayList<ReagentLevel>()
                for (elvl in aLevel) {
                    val level = Gson().fromJson(elvl, ReagentLevel::class.java)
                    rstLvl.add(level)
                }
                // toList copies the builder into a read-only list, so later changes to rstLvl
                // would not reach the reagent.
                reagent.levels = rstLvl.toList()

                val rstRules = ArrayList<ReagentRule>()
                // Same contract as "level": each element needs a "rule" array, and an empty one
                // gives no rules.
                val aRule = el.asJsonObject.get("rule").asJsonArray
                for (erule in aRule) {
                    val rule = Gson().fromJson(erule, ReagentRule::class.java)
                    rstRules.add(rule)
                }
                reagent.rules = rstRules.toList()

                rst.add(reagent)
            }

            // Element order is preserved: the first array entry becomes the first Reagent.
            rst.toList()
        }

        // The ?. call sends a null companyID when App.COMPANY is null instead of throwing here.
        App.API_QCAPP.httpPost(
                listOf("cmd" to "reagent-list",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID,
                        "query" to query
                )
        ).rx_object(deserializer).subscribeOn(Schedulers.io()).subscribe { res ->

            val (resp, err) = res

            // The Rx result is destructured into a value and an error. parseApiResponse receives
            // both and is the only place in this method that touches the LiveData after the
            // loading post.
            parseApiResponse(resp, err, data)
        }

        return data
    }

    /**
     * Sends every editable field plus reagentID so the server can tell which reagent to update.
     */
    fun edit(reagent: Reagent): MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>()
        // The reply body is not read. Any response that reaches the parser becomes the constant
        // "OK".
        deserializer.setMyParser { "OK" }

        // Gson.toJson returns a String, so each level is added as a JSON string element rather
        // than as an object. For example, two levels give a two-element array of quoted JSON text.
        val jLevels = jsonArray()
        for (rl in reagent.levels) {
            val jlvl = Gson().toJson(rl);
            jLevels.add(jlvl)
        }
        // The whole array is flattened to one string because form parameters are plain key/value
        // pairs.
        val sLevels = jLevels.toString()

        val jRules = jsonArray()
        // Rules are packed exactly like levels. An empty rules list sends "[]".
        for (rl in reagent.rules) {
            val jrule = Gson().toJson(rl);
            jRules.add(jrule)
        }
        val sRules = jRules.toString()

        App.API_QCAPP.httpPost(
                listOf("cmd" to "reagent-edit",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID,
                        "reagentID" to reagent.reagentID,
                        "reagentName" to reagent.reagentName,
                        "reagentInstrumentID" to reagent.reagentInstrumentID,
                        "reagentMethodeID" to reagent.reagentMethodeID,
                        "reagentLot" to reagent.reagentLot,
                        "reagentExpFactory" to reagent.reagentExpFactory,
                        "reagentExpOpen" to reagent.reagentExpOpen,
                        "reagentGroupPxID" to reagent.reagentGroupPxID,
                        "level" to sLevels,
                        "rule" to sRules
                )
        ).rx_object(deserializer).subscribeOn(Schedulers.io()).subscribe { res ->

            val (resp, err) = res

            // postValue is needed rather than setValue, because this callback runs on the IO
            // scheduler, not the main thread.
            parseApiResponse(resp, err, data)
        }

        return data
    }

    /**
     * Same payload as edit except that reagentID is not sent.
     */
    fun add(reagent: Reagent): MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>()
        // As in edit, a successful reply is reduced to "OK".
        deserializer.setMyParser { "OK" }


        // Levels and rules are encoded the same way as in edit, so the server receives both
        // commands in one format.
        val jLevels = jsonArray()
        for (rl in reagent.levels) {
            val jlvl = Gson().toJson(rl);
            jLevels.add(jlvl)
        }
        val sLevels = jLevels.toString()

        val jRules = jsonArray()
        for (rl in reagent.rules) {
            val jrule = Gson().toJson(rl);
            jRules.add(jrule)
        }
        val sRules = jRules.toString()

        // The server distinguishes add from edit only by the "reagent-add" command and the absent
        // reagentID.
        App.API_QCAPP.httpPost(
                listOf("cmd" to "reagent-add",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID,
                        "reagentName" to reagent.reagentName,
                        "reagentInstrumentID" to reagent.reagentInstrumentID,
                        "reagentMethodeID" to reagent.reagentMethodeID,
                        "reagentLot" to reagent.reagentLot,
                        "reagentExpFactory" to reagent.reagentExpFactory,
                        "reagentExpOpen" to reagent.reagentExpOpen,
                        "reagentGroupPxID" to reagent.reagentGroupPxID,
                        "level" to sLevels,
                        "rule" to sRules
                )
        ).rx_object(deserializer).subscribeOn(Schedulers.io()).subscribe { res ->
            val (resp, err) = res
            // Success or failure reaches observers only through this call.
            parseApiResponse(resp, err, data)
        }


        return data
    }

    /**
     * Identifies the reagent to remove by its reagentID alone.
     */
    fun delete(reagent: Reagent): MutableLiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>()
        // A successful delete is reported as "OK".
        deserializer.setMyParser { "OK" }
        val jLevels = jsonArray()
        for (rl in reagent.levels) {
            val jlvl = Gson().toJson(rl);
            jLevels.add(jlvl)
        }

        // Only the command, token, company and reagentID are posted.
        App.API_QCAPP.httpPost(
                listOf("cmd" to "reagent-delete",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID,
                        "reagentID" to reagent.reagentID
                )
        ).rx_object(deserializer).subscribeOn(Schedulers.io()).subscribe { res ->
            val (resp, err) = res
            parseApiResponse(resp, err, data)
        }
        return data
    }

    /**
     * Fetches instruments for picking a reagent's instrument. Only the command, token and company
     * ID are posted.
     */
    fun lookup_instrument(query: String): MutableLiveData<Resource<List<Instrument>>> {
        val data = MutableLiveData<Resource<List<Instrument>>>()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.DeserializerList<Instrument>()
        deserializer.setMyParser { it: JsonArray ->
            val rst = ArrayList<Instrument>()
            for (el in it) {
                // Each array element maps directly to an Instrument, with no nested arrays to
                // rebuild.
                val inst = Gson().fromJson(el, Instrument::class.java)
                rst.add(inst)
            }

            rst.toList()
        }

        // The request shares the list endpoint and scheduler pattern used by the other lookups.
        App.API_QCAPP.httpPost(
                listOf("cmd" to "reagent-lookup_instrument",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID
                )
        ).rx_object(deserializer).subscribeOn(Schedulers.io()).subscribe { res ->

            val (resp, err) = res

            parseApiResponse(resp, err, data)
        }

        return data
    }

    /**
     * Fetches methods for the reagent form. The parser and request mirror lookup_instrument with
     * Methode as the element type.
     */
    fun lookup_methode(query: String): MutableLiveData<Resource<List<Methode>>> {
        val data = MutableLiveData<Resource<List<Methode>>>()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.DeserializerList<Methode>()
        deserializer.setMyParser { it: JsonArray ->
            val rst = ArrayList<Methode>()
            for (el in it) {
                // Each element becomes one Methode, in server order.
                val inst = Gson().fromJson(el, Methode::class.java)
                rst.add(inst)
            }

            rst.toList()
        }

        App.API_QCAPP.httpPost(
                listOf("cmd" to "reagent-lookup_methode",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID
                )
        ).rx_object(deserializer).subscribeOn(Schedulers.io()).subscribe { res ->

            val (resp, err) = res

            parseApiResponse(resp, err, data)
        }

        return data
    }

    /**
     * Fetches test groups. The posted fields match the other company-wide lookups.
     */
    fun lookup_group_px(query: String): MutableLiveData<Resource<List<GroupPx>>> {
        val data = MutableLiveData<Resource<List<GroupPx>>>()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.DeserializerList<GroupPx>()
        deserializer.setMyParser { it: JsonArray ->
            val rst = ArrayList<GroupPx>()
            for (el in it) {
                // Each element becomes one GroupPx.
                val inst = Gson().fromJson(el, GroupPx::class.java)
                rst.add(inst)
            }

            rst.toList()
        }

        App.API_QCAPP.httpPost(
                listOf("cmd" to "reagent-lookup_group_px",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID
                )
        ).rx_object(deserializer).subscribeOn(Schedulers.io()).subscribe { res ->

            val (resp, err) = res

            parseApiResponse(resp, err, data)
        }

        return data
    }

    /**
     * Narrows the levels by search text, test group and reagent. All three values are sent as form
     * fields, with the Ints converted to text by the request.
     */
    fun lookup_level(query: String, groupPxID: Int, reagentID: Int): MutableLiveData<Resource<List<Level>>> {
        val data = MutableLiveData<Resource<List<Level>>>()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.DeserializerList<Level>()
        deserializer.setMyParser { it: JsonArray ->
            val rst = ArrayList<Level>()
            for (el in it) {
                // Each element becomes one Level, ready to be offered as a ReagentLevel choice.
                val inst = Gson().fromJson(el, Level::class.java)
                rst.add(inst)
            }

            rst.toList()
        }

        // groupPxID and reagentID are forwarded as given. A caller with no reagent yet must still
        // supply some Int.
        App.API_QCAPP.httpPost(
                listOf("cmd" to "reagent-lookup_level",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID,
                        "query" to query,
                        "groupPxID" to groupPxID,
                        "reagentID" to reagentID
                )
        ).rx_object(deserializer).subscribeOn(Schedulers.io()).subscribe { res ->

            val (resp, err) = res

            parseApiResponse(resp, err, data)
        }

        return data
    }

    /**
     * Narrows the rules by search text and reagent. Like the other lookups, it returns a LiveData
     * that starts in loading.
     */
    fun lookup_rule(query: String, reagentID: Int): MutableLiveData<Resource<List<Rule>>> {
        val data = MutableLiveData<Resource<List<Rule>>>()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.DeserializerList<Rule>()
        deserializer.setMyParser { it: JsonArray ->
            val rst = ArrayList<Rule>()
            for (el in it) {
                // Each element becomes one Rule.
                val inst = Gson().fromJson(el, Rule::class.java)
                rst.add(inst)
            }

            rst.toList()
        }

        App.API_QCAPP.httpPost(
                listOf("cmd" to "reagent-lookup_rule",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID,
                        "query" to query,
                        "reagentID" to reagentID
                )
        ).rx_object(deserializer).subscribeOn(Schedulers.io()).subscribe { res ->

            val (resp, err) = res

            // The rule list, or the error, reaches observers through parseApiResponse.
            parseApiResponse(resp, err, data)
        }

        return data
    }
}
