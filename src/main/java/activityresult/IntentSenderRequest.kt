/*
 * Carries an IntentSender launch request and its fill-in Intent and flag values as a Parcelable.
 */
package activityresult

import parcel.ParcelableCreatorFactory
import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

/**
 * A request to launch an [IntentSender] for a result.
 *
 * @param intentSender The [IntentSender] to launch.
 * @param fillInIntent Optional [Intent] passed along with the launch; may be `null`.
 * @param flagValues Flag values to set on the launched intent.
 * @param flagMask Mask selecting which flags [flagValues] applies to.
 */
class IntentSenderRequest(
   val intentSender: IntentSender,
   val fillInIntent: Intent?,
   val flagValues: Int,
   val flagMask: Int
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order is intentSender, fillInIntent, flagValues, flagMask, and a reader must match
        // it. writeParcelable writes a null marker when fillInIntent is null, so a null fill-in
        // Intent still parcels.
        dest.writeParcelable(intentSender, flags)
        dest.writeParcelable(fillInIntent, flags)
        dest.writeInt(flagValues)
        dest.writeInt(flagMask)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<IntentSenderRequest> =
            ParcelableCreatorFactory(26) as Parcelable.Creator<IntentSenderRequest>
    }
}
