/*
 * Wraps the QC backend's form-POST commands for controls, QC records and comments, each request
 * sending the command name, App.TOKEN and the current company's ID. sync_list_control blocks and
 * returns a plain list. The other methods return a MutableLiveData that is set to loading at once
 * and filled later from an io-scheduler subscription through parseApiResponse. Read methods give
 * ApiResponse deserializers a parser that rebuilds nested level lists by hand, while write methods
 * use a parser that turns any accepted reply into the string OK. add and edit pack a QC's levels
 * into one JSON text field before posting.
 */
package id.web.aplikasi.appqc.repository

import android.arch.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxObject as rx_object
import com.github.salomonbrys.kotson.get
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import id.web.aplikasi.appqc.App
import id.web.aplikasi.appqc.base.Resource
import id.web.aplikasi.appqc.model.Comment
import id.web.aplikasi.appqc.model.Control
import id.web.aplikasi.appqc.model.Level
import id.web.aplikasi.appqc.model.Qc
import id.web.aplikasi.appqc.model.QcLevel
import io.reactivex.schedulers.Schedulers

class ApiQc {
    /**
     * Blocks the calling thread until the reply arrives, so call it off the main thread; a
     * transport error or a status of ERR both give an empty list.
     */
    fun sync_list_control(query: String): List<Control> {
        val (_, _, result) = App.API_QCAPP.httpPost(
                listOf("cmd" to "qc-list_control",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID,
                        "query" to query
                )
        ).responseString()
        // Stays empty unless the reply parses, so when err is set the method falls through and
        // returns an empty list.
        var rst = listOf<Control>()
        val (data, err) = result
        err ?: run {
            // Expects a top-level object with a status field; if that field is absent, get returns
            // null and asString throws.
            val obj = Gson().fromJson(data, JsonObject::class.java)
            val status = obj.get("status")
            if (status.asString=="ERR") {
                return emptyList()
            } else {
                // Levels are not rebuilt here, so each Control keeps only what Gson mapped from
                // the raw element, unlike list_control.
                val a_obj = obj.get("data").asJsonArray
                val rst_mut = mutableListOf<Control>()
                a_obj.forEach { s: JsonElement ->
                    var ctrl = Gson().fromJson(s, Control::class.java)
                    rst_mut.add(ctrl)
                }
                rst= rst_mut.toList()
            }
        }
        return rst
    }
    /**
     * Returns at once; observers see loading first, then whatever parseApiResponse posts once the
     * io-thread request finishes.
     */
    fun list_control(query: String): MutableLiveData<Resource<List<Control>>> {
        val data: MutableLiveData<Resource<List<Control>>> = MutableLiveData()
        // postValue queues the update instead of setting it directly, so it works from any thread;
        // the later result is posted the same way.
        data.postValue(Resource.loading(null))

        // The parser is handed a JsonArray and returns the list that reaches parseApiResponse as
        // obj.
        val deserializer = ApiResponse.DeserializerList<Control>()
        deserializer.setMyParser { a: JsonArray ->
            var rst= mutableListOf<Control>()
            a.forEach { el: JsonElement ->
                var item = Gson().fromJson(el, Control::class.java)
                // read level
                val a_level = el["level"].asJsonArray
                // Gets a fresh list so levels come only from the loop below and not from Gson's
                // own mapping of the element.
                item.level= arrayListOf<Level>()
                a_level.forEach {l_el: JsonElement ->
                    val level = Gson().fromJson(l_el, Level::class.java)
                    item.level.add(level)
                }

                rst.add(item)
            }
            rst.toList()
        }

        App.API_QCAPP.httpPost(
                listOf("cmd" to "qc-list_control",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID,
                        "query" to query
                ))
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe { result ->
                    val (obj, err) = result
                    // Fuel's result splits into a value and an error, and one of them is null;
                    // parseApiResponse turns them into the success or error Resource on data.
                    parseApiResponse<List<Control>>(obj, err, data)
                }

        return data
    }

    /**
     * Same flow as list_control, but for the QC records of one control, with nested levels read
     * from the qcLevel key.
     */
    fun list(qcControlID: Int): MutableLiveData<Resource<List<Qc>>> {
        val data: MutableLiveData<Resource<List<Qc>>> = MutableLiveData()

        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.DeserializerList<Qc>()
        deserializer.setMyParser { a: JsonArray ->
            val rst = mutableListOf<Qc>()
            a.forEach { el: JsonElement ->
                val qc= Gson().fromJson(el, Qc::class.java)
                // read qclevel
                val a_lvl = el["qcLevel"].asJsonArray
                // Overwrites whatever Gson put in level, so the list holds only the QcLevel
                // objects parsed from qcLevel.
                qc.level= arrayListOf<QcLevel>()
                for (l_el in a_lvl) {
                    val lvl = Gson().fromJson(l_el, QcLevel::class.java)
                    qc.level.add(lvl)
                }

                rst.add(qc)
            }
            rst.toList()
        }

        App.API_QCAPP.httpPost(
                listOf("cmd" to "qc-list",
                "token" to App.TOKEN,
                "companyID" to App.COMPANY?.companyID,
                "qcControlID" to qcControlID
                ))
            .rx_object(deserializer)
            .subscribeOn(Schedulers.io())
            .subscribe { result ->
                val (obj, err) = result
                parseApiResponse<List<Qc>>(obj, err, data)
            }
        return data
    }

    /**
     * Identifies the record by qcID alone; the parser ignores the reply's content, so any accepted
     * reply yields the string OK.
     */
    fun delete(qc: Qc): MutableLiveData<Resource<String>> {
        val data: MutableLiveData<Resource<String>> = MutableLiveData()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.setMyParser { j: JsonObject ->
            "OK"
        }

        App.API_QCAPP.httpPost(
                listOf("cmd" to "qc-delete",
                "token" to App.TOKEN,
                "companyID" to App.COMPANY?.companyID,
                "qcID" to qc.qcID
                ))
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe { result ->
                    val (obj, err) = result
                    parseApiResponse<String>(obj, err, data)
        }
        return data
    }

    /**
     * query is sent as an empty string, so the comment list is not filtered by text.
     */
    fun list_comment(qcID: Int ): MutableLiveData<Resource<List<Comment>>> {
        val data: MutableLiveData<Resource<List<Comment>>> = MutableLiveData()

        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.DeserializerList<Comment>()
        // Comments have no nested lists, so each element maps straight through Gson.
        deserializer.setMyParser { a: JsonArray ->
            val rst = mutableListOf<Comment>()
            a.forEach { el: JsonElement ->
                val comment = Gson().fromJson(el, Comment::class.java)

                rst.add(comment)
            }
            rst.toList()
        }

        App.API_QCAPP.httpPost(
                listOf("cmd" to "comment-list",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID,
                        "commentQcID" to qcID,
                        "query" to ""
                        ))
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe { result ->
                    val (obj, err) = result
                    parseApiResponse<List<Comment>>(obj, err, data)
                }
        return data
    }

    /**
     * Attaches the note to the QC through its qcID; as with delete, success yields OK and not the
     * stored comment.
     */
    fun add_comment(qc: Qc, comment: String): MutableLiveData<Resource<String>> {
        val data: MutableLiveData<Resource<String>> = MutableLiveData()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.setMyParser { obj: JsonObject ->
            "OK"
        }
        App.API_QCAPP.httpPost(
                listOf("cmd" to "comment-add",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID,
                        "commentQcID" to qc.qcID,
                        "commentNote" to comment
                ))
                .rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe { result ->
                    val (obj, err) = result
                    parseApiResponse<String>(obj, err, data)
                }
        return data
    }

    /**
     * Only commentID is sent to pick the comment to remove.
     */
    fun delete_comment(item: Comment): MutableLiveData<Resource<String>> {
        val data: MutableLiveData<Resource<String>> = MutableLiveData()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.setMyParser { j: JsonObject ->
            "OK"
        }
        App.API_QCAPP.httpPost(
                listOf("cmd" to "comment-delete",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID,
                        "commentID" to item.commentID)).rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe { result ->
                    val (obj, err) = result
                    parseApiResponse<String>(obj, err, data)
                }
        return data
    }

    /**
     * Sends the full editable QC including qcID, so the server can match the existing record, and
     * the level list goes as one encoded field.
     */
    fun edit(cur_qc: Qc): MutableLiveData<Resource<String>> {
        val data: MutableLiveData<Resource<String>> = MutableLiveData()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.setMyParser { j: JsonObject ->
            "OK"
        }
        // Each level is serialized to JSON text and added as a string element, so two levels give
        // an array of two strings, each holding one object's text, not two nested objects.
        val j_level= JsonArray()
        for (lvl in cur_qc.level) {
            val s_level= Gson().toJson(lvl, QcLevel::class.java)
            j_level.add(s_level)
        }
        // The array is encoded once more into a single string, because the form body carries only
        // flat key/value pairs.
        val s_level = Gson().toJson(j_level)
        App.API_QCAPP.httpPost(
                listOf("cmd" to "qc-edit",
                "token" to App.TOKEN,
                "companyID" to App.COMPANY?.companyID,
                "qcID" to cur_qc.qcID,
                "qcDate" to cur_qc.qcDate,
                "qcNote" to cur_qc.qcNote,
                "qcControlID" to cur_qc.qcControlID,
                "level" to s_level
                )
        ).rx_object(deserializer)
            .subscribeOn(Schedulers.io())
            .subscribe { result ->
                val (obj, err) = result
                // The only result this call delivers is OK or an error Resource, so callers must
                // reload the list to see the stored changes.
                parseApiResponse<String>(obj, err, data)
            }
        return data
    }

    /**
     * Builds the same request as edit, except that no qcID is sent and the command is qc-add.
     */
    fun add(cur_qc: Qc): MutableLiveData<Resource<String>> {
        val data: MutableLiveData<Resource<String>> = MutableLiveData()
        data.postValue(Resource.loading(null))

        val deserializer = ApiResponse.Deserializer<String>()
        deserializer.setMyParser { j: JsonObject ->
            "OK"
        }
        val j_level= JsonArray()
        for (lvl in cur_qc.level) {
            val s_level= Gson().toJson(lvl, QcLevel::class.java)
            j_level.add(s_level)
        }
        // Same double encoding as in edit, so the server reads both commands' level field the same
        // way.
        val s_level = Gson().toJson(j_level)
        App.API_QCAPP.httpPost(
                listOf("cmd" to "qc-add",
                        "token" to App.TOKEN,
                        "companyID" to App.COMPANY?.companyID,
                        "qcDate" to cur_qc.qcDate,
                        "qcNote" to cur_qc.qcNote,
                        "qcControlID" to cur_qc.qcControlID,
                        "level" to s_level
                )
        ).rx_object(deserializer)
                .subscribeOn(Schedulers.io())
                .subscribe { result ->
                    val (obj, err) = result
                    // Reports only success or failure; no new ID comes back, because the parser
                    // discards the reply's content.
                    parseApiResponse<String>(obj, err, data)
                }
        return data
    }
}
