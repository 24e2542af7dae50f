/*
 * The play-services helpers: VersionInfo's parceling and equality, the GMS check and the
 * cancelable dialog fragment.
 */
package app.playservices

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Checks VersionInfo through a Parcel and through equality, hashCode and toString, then
 * GmsInstallChecker against Robolectric's package manager, and CancelableDialogFragment showing a
 * given AlertDialog and forwarding its cancel.
 */
@RunWith(RobolectricTestRunner::class)
class PlayServicesTest {
    @Test fun versionInfoSurvivesParcel() {
        // One VersionInfo is built with a name, an int and a long version, the other with a null
        // name and only a long, so both constructors go through the parcel.
        val infos = arrayOf(VersionInfo("a", 7, 9L), VersionInfo(null, 3L))
        val parcel = Parcel.obtain()
        parcel.writeTypedArray(infos, 0)
        // A sentinel int after the array; reading it back shows the reader stopped exactly at each
        // object's end.
        parcel.writeInt(42)
        parcel.setDataPosition(0)
        val back = parcel.createTypedArray(VersionInfo.CREATOR)!!
        assertEquals(infos.toList(), back.toList())
        assertEquals(7, back[0].fallbackVersion)
        // The object's length header leaves the parcel right after it.
        assertEquals(42, parcel.readInt())
        parcel.recycle()
    }

    @Test fun versionInfoComparesAndHashesThroughGetVersion() {
        // With -1L as the long version, getVersion reports the int 7, so this equals
        // VersionInfo("a", 7L), hashes the same and prints version=7; version 8 breaks equality.
        val fromInt = VersionInfo("a", 7, -1L)
        val fromLong = VersionInfo("a", 7L)
        assertEquals(fromInt, fromLong)
        assertEquals(fromInt.hashCode(), fromLong.hashCode())
        assertNotEquals(fromInt, VersionInfo("a", 8L))
        assertEquals("VersionInfo{name=a, version=7}", "$fromInt")
    }

    @Test fun gmsIsAvailableOnlyWhenInstalledAndEnabled() {
        val app = RuntimeEnvironment.getApplication()
        // With no such package installed, the check is false.
        assertFalse(GmsInstallChecker.isGmsAvailable(app))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
        })
        assertTrue(GmsInstallChecker.isGmsAvailable(app))
    }

    @Test fun dialogFragmentShowsItsDialogAndPassesCancel() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shown = AlertDialog.Builder(activity).setMessage("Install").create()
        var cancelled: DialogInterface? = null
        val fragment = CancelableDialogFragment()
        fragment.dialog = shown
        fragment.cancelListener = DialogInterface.OnCancelListener { cancelled = it }
        fragment.show(activity.fragmentManager, "gms")
        activity.fragmentManager.executePendingTransactions()
        assertTrue(shown.isShowing)
        shown.cancel()
        // The cancel listener runs only once the main looper's queued work is idled, and it
        // receives the dialog itself.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(shown, cancelled)
    }
}
