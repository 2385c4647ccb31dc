/*
 * Turns a JSON reply of the form status, message, data into an ApiResponse and then into a
 * Resource posted on LiveData. The two nested deserializers read the envelope with Gson and copy
 * the status, and on "ERR" also the message. Otherwise they pass the data part to a parser that
 * the caller sets through setMyParser before the reply arrives. Any exception while parsing is
 * caught and becomes status "ERR" with the exception text. parseApiResponse then maps a transport
 * error, an OK reply or any other status onto the LiveData.
 */
package id.web.aplikasi.appqc.repository

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.salomonbrys.kotson.jsonObject
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import id.web.aplikasi.appqc.base.Resource
import android.arch.lifecycle.MutableLiveData

data class ApiResponse<D>(var data: D?) : AbstractApiResponse() {

    class DeserializerList<D> : ResponseDeserializable<ApiResponse<List<D>>> {
        var parser: ((sData: JsonArray) -> (List<D>))? = null
        override fun deserialize(content: String): ApiResponse<List<D>> {
            val result = ApiResponse<List<D>>(null)
            // Status starts as "ERR" so a reply that throws before its status is read still counts
            // as a failure.
            result.status = "ERR"
            try {
                var objResp = Gson().fromJson(content, JsonObject::class.java)
                // If the "status" key is missing, get returns null and asString throws, which
                // lands in the catch below.
                result.status = objResp.get("status").asString
                if (result.status == "ERR") {
                    result.message = objResp.get("message").asString
                } else {
                    val sData = objResp.get("data").asJsonArray
                    // With no parser set, the reply still keeps its status but data stays null.
                    parser?.let {
                        result.data = parser!!.invoke(sData)
                    }
                }
            } catch (exc: Throwable) {
                result.status = "ERR"
                exc.message?.let {
                    result.message = it
                }
            }
            return result
        }
        fun setMyParser(parser: ((sData: JsonArray) -> (List<D>))){
            this.parser = parser
        }
    }

    class Deserializer<D> : ResponseDeserializable<ApiResponse<D>> {
        var parser: ((sData: JsonObject) -> (D))? = null

        override fun deserialize(content: String): ApiResponse<D> {
            val result = ApiResponse<D>(null)
            result.status = "ERR"
            try {
                var objResp = Gson().fromJson(content, JsonObject::class.java)
                result.status = objResp.get("status").asString
                if (result.status == "ERR") {
                    result.message = objResp.get("message").asString
                } else {
                    parser?.let {
                        var sData: JsonObject?
                        var objData = objResp.get("data")
                        if (objData == null)
                            sData = null
                        else
                            sData = objData.asJsonObject
                        // A reply without a data object counts as a bare acknowledgement, so the
                        // parser gets a one-key object built here instead of null.
                        if (sData == null) { //only ack.
                            result.data = parser!!.invoke(jsonObject("status" to "OK "))
                        } else {
                            result.data = parser!!.invoke(sData)
                        }
                    }
                }
            } catch (exc: Throwable) {
                // Status is reset here because it may already hold "OK" when the parser itself
                // throws.
                result.status = "ERR"
                exc.message?.let {
                    result.message = it
                }
            }
            return result
        }

        fun setMyParser(parser: ((sData: JsonObject) -> (D))){
            this.parser = parser
        }
    }
}

/**
 * JvmName keeps this extension from clashing on the JVM with the top-level function, which
 * compiles to the same name and parameters.
 */
@JvmName("parseApiResponseOf")
fun <D> ApiResponse<D>?.parseApiResponse(err: FuelError?, data: MutableLiveData<Resource<D>>) = parseApiResponse(this, err, data)

/**
 * A FuelError wins over any body. Only a status of exactly "OK" gives success, any other status
 * posts its message as an error, and a null response posts a fixed text. postValue is used, so it
 * can be called off the main thread.
 */
fun  <D>parseApiResponse(resp: ApiResponse<D>?, err: FuelError?, data:  MutableLiveData<Resource<D>>){
    if (err != null) {
        data.postValue(Resource.error(err.message.toString()))
    } else {
        if(resp != null) {
            if (resp.status == "OK") {
                data.postValue(Resource.success(resp.data))
            } else {
                data.postValue(Resource.error(resp.message))
            }
        } else {
            data.postValue(Resource.error("Unknown Error"))
        }
    }
}
