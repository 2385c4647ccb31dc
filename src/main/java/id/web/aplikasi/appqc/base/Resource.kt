package id.web.aplikasi.appqc.base

/**
 * The state of one server call as a LiveData carries it: loading, then success with its data or
 * error with its message.
 */
data class Resource<out T>(val status: Status, val data: T?, val message: String?) {

    enum class Status { LOADING, SUCCESS, ERROR }

    companion object {
        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data, null)

        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data, null)

        fun <T> error(message: String?): Resource<T> = Resource(Status.ERROR, null, message)
    }
}
