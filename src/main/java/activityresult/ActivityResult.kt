/*
 * Carries an activity's result code and optional data Intent as a Parcelable, and prints the two
 * standard result codes by name.
 */
package activityresult

import parcel.ParcelableCreatorFactory
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

/**
 * A result code together with the optional data Intent returned for a request.
 */
class ActivityResult(val data: Intent?, val resultCode: Int) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        // A presence flag written before the Intent lets a reader tell a null Intent apart, so
        // fields must be read in the order result code, flag, then the Intent only when the flag
        // is 1.
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }

    override fun toString(): String {
        // Android defines RESULT_OK as -1 and RESULT_CANCELED as 0, and any other code prints as
        // its number.
        val resultCodeString = when (resultCode) {
            -1 -> "RESULT_OK"
            0 -> "RESULT_CANCELED"
            else -> resultCode.toString()
        }

        return "ActivityResult{" +
                "resultCode=" + resultCodeString +
                ", data=" + data +
                '}'
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<ActivityResult> =
            ParcelableCreatorFactory(25) as Parcelable.Creator<ActivityResult>
    }
}
