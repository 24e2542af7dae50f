/*
 * Reads a typed Parcelable from a Bundle with the type as a type argument, handing on to
 * androidx's BundleCompat, which takes it as a Class.
 */
package bundle

import android.os.Bundle
import android.os.Parcelable

object BundleCompat {
    inline fun <reified T : Parcelable> getParcelable(bundle: Bundle, key: String?): T? =
        androidx.core.os.BundleCompat.getParcelable(bundle, key, T::class.java)
}
