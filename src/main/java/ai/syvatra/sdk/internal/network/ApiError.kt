/*
 * Describes a failed request as an HTTP response code, a message and an optional error code, and
 * can travel in a Parcel. Constructors that take no response code use -1. Equality and hashing
 * compare all three fields, and writeToParcel writes them in the same order the Parcel constructor
 * reads them back.
 */
package ai.syvatra.sdk.internal.network

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects
import kotlin.properties.Delegates

internal class ApiError : Parcelable {

    companion object {
        private const val DEFAULT_HTTP_RESPONSE_CODE = -1
        val DEFAULT = ApiError(DEFAULT_HTTP_RESPONSE_CODE, "Not Defined Error",
            ErrorCode.NOT_DEFINED
        )

        fun createWithHttpResponseCode(responseCode: Int, errorString: String): ApiError {
            return ApiError(responseCode, errorString,
                ErrorCode.NOT_DEFINED
            )
        }

        fun createWithHttpResponseCode(responseCode: Int, exception: Exception): ApiError {
            return createWithHttpResponseCode(responseCode, exception.toString())
        }

        @JvmField val CREATOR: Parcelable.Creator<ApiError> = ApiErrorCreator()
    }

    /**
     * Reading this before it is assigned throws IllegalStateException, and every constructor
     * except the no-argument one assigns it.
     */
    private var responseCode by Delegates.notNull<Int>()
    private var message : String = ""
    private var errorCode : ErrorCode? = null

    constructor() {}
    constructor(parcel: Parcel) : this() {
        responseCode = parcel.readInt()
        // A null string from the parcel becomes the text "null" through toString, not an empty
        // message.
        message = parcel.readString().toString()
        val errorOrdinal = parcel.readInt()
        // A value of -1 means no error code, matching writeToParcel. Any other value indexes
        // ErrorCode.values(), so reordering ErrorCode entries changes what already written parcels
        // decode to.
        errorCode = if (errorOrdinal == -1) null else ErrorCode.values()[errorOrdinal]
    }

    constructor(message: String) : this(DEFAULT_HTTP_RESPONSE_CODE, message, ErrorCode.NOT_DEFINED) {}

    constructor(exception: Exception) : this(DEFAULT_HTTP_RESPONSE_CODE, exception.toString(), ErrorCode.NOT_DEFINED) {}

    constructor(exception: Exception, errorCode: ErrorCode) : this(
        DEFAULT_HTTP_RESPONSE_CODE, exception.toString(), errorCode
    ) {}

    constructor(responseCode: Int, message: String, errorCode: ErrorCode) : this() {
        this.responseCode = responseCode
        this.message = message
        this.errorCode = errorCode
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(responseCode)
        parcel.writeString(message)
        // Writes the ordinal, or -1 for a null errorCode, so the Parcel constructor can map it
        // back.
        parcel.writeInt(errorCode?.ordinal ?: -1)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getMessage(): String {
        return message
    }

    override fun hashCode(): Int {
        return Objects.hash(responseCode, message, errorCode)
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is ApiError) {
            false
        } else {
            // Each check runs only if the previous one matched, so response codes 404 and 500 give
            // false without comparing the messages.
            var equal = responseCode == other.responseCode
            equal = if (equal) (message == other.message) else false
            equal = if (equal) (errorCode == other.errorCode) else false
            return equal
        }
    }
}
