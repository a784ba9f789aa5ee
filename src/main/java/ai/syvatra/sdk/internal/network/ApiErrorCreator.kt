/*
 * Rebuilds ApiError objects from a Parcel and makes arrays of them.
 */
package ai.syvatra.sdk.internal.network

import android.os.Parcel
import android.os.Parcelable

internal class ApiErrorCreator : Parcelable.Creator<ApiError> {
    override fun createFromParcel(parcel: Parcel): ApiError = ApiError(parcel)

    override fun newArray(size: Int): Array<ApiError?> = arrayOfNulls(size)
}
