/*
 * Carries an activity's result code and optional data Intent as a Parcelable, and prints the two
 * standard result codes by name.
 */
package activityresult

import parcel.ParcelableCreatorFactory
import android.app.Activity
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
        // Any other code prints as its number.
        val resultCodeString = when (resultCode) {
            Activity.RESULT_OK -> "RESULT_OK"
            Activity.RESULT_CANCELED -> "RESULT_CANCELED"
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
