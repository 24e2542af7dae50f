/*
 * Reports whether the com.google.android.gms package is present, first by scanning the package
 * installer's sessions and then by reading the installed package's enabled flag. The static flags
 * and status code are not used by isGmsAvailable.
 */
package app.playservices;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GmsInstallChecker {
  public static final AtomicBoolean checkedFlag;
  public static final int statusCode;
  public static boolean notifiedFlag;
  public static final AtomicBoolean retryFlag;
  public static boolean sessionFlag;

  static {
    statusCode = 0;
    checkedFlag = new AtomicBoolean();
    retryFlag = new AtomicBoolean();
  }

  // True while the package is being installed, otherwise whether it is installed and enabled.
  public static boolean isGmsAvailable(Context context) {
    List<PackageInstaller.SessionInfo> sessions;
    try {
      sessions = context.getPackageManager().getPackageInstaller().getAllSessions();
    } catch (Exception ignored) {
      return false;
    }
    for (PackageInstaller.SessionInfo session : sessions) {
      // Any session for the package counts, whatever its progress or state.
      if ("com.google.android.gms".equals(session.getAppPackageName())) {
        return true;
      }
    }
    try {
      return context.getPackageManager().getApplicationInfo("com.google.android.gms", PackageManager.MATCH_UNINSTALLED_PACKAGES).enabled;
    } catch (PackageManager.NameNotFoundException ignored) {
      return false;
    }
  }
}
