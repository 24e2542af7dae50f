/*
 * One Parcelable.Creator for several classes, picked by kind: 25 reads an ActivityResult, 26 an
 * IntentSenderRequest and 28 a VersionInfo, each in the order its writeToParcel writes.
 */
package parcel

import activityresult.ActivityResult
import activityresult.IntentSenderRequest
import android.content.Intent
import android.content.IntentSender
import android.os.BadParcelableException
import android.os.Parcel
import android.os.Parcelable
import androidx.core.os.ParcelCompat
import app.playservices.VersionInfo
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader

class ParcelableCreatorFactory(val kind: Int) : Parcelable.Creator<Any> {
    override fun createFromParcel(source: Parcel): Any = when (kind) {
        25 -> {
            val resultCode = source.readInt()
            // The flag tells whether an Intent follows.
            val data = if (source.readInt() == 1) Intent.CREATOR.createFromParcel(source) else null
            ActivityResult(data, resultCode)
        }
        26 -> IntentSenderRequest(
            readParcelable(source, IntentSender::class.java)
                ?: throw BadParcelableException("IntentSenderRequest without an IntentSender"),
            readParcelable(source, Intent::class.java),
            source.readInt(),
            source.readInt()
        )
        28 -> readVersionInfo(source)
        else -> throw IllegalArgumentException("Unknown parcelable kind $kind")
    }

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<Any?> = when (kind) {
        25 -> arrayOfNulls<ActivityResult>(size)
        26 -> arrayOfNulls<IntentSenderRequest>(size)
        28 -> arrayOfNulls<VersionInfo>(size)
        else -> throw IllegalArgumentException("Unknown parcelable kind $kind")
    } as Array<Any?>

    private fun <T : Parcelable> readParcelable(source: Parcel, type: Class<T>): T? =
        ParcelCompat.readParcelable(source, type.classLoader, type)

    /**
     * Reads the object header and then field by field by id, in the format SafeParcelWriter
     * writes; a field that is missing keeps its default and an unknown one is skipped.
     */
    private fun readVersionInfo(source: Parcel): VersionInfo {
        val end = SafeParcelReader.validateObjectHeader(source)
        var name: String? = null
        var fallbackVersion = -1
        var version = -1L
        while (source.dataPosition() < end) {
            val field = SafeParcelReader.readHeader(source)
            when (SafeParcelReader.getFieldId(field)) {
                1 -> name = SafeParcelReader.createString(source, field)
                2 -> fallbackVersion = SafeParcelReader.readInt(source, field)
                3 -> version = SafeParcelReader.readLong(source, field)
                else -> SafeParcelReader.skipUnknownField(source, field)
            }
        }
        SafeParcelReader.ensureAtEnd(source, end)
        return VersionInfo(name, fallbackVersion, version)
    }
}
