/*
 * Static one-line wrappers over platform calls: building a notification channel, setting a
 * configuration's color mode and creating a symbolic link.
 */
package app.playservices;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public abstract class PlatformCompat {
  public static NotificationChannel createAvailabilityChannel(String channelName) {
    // The channel id is fixed, so every call describes the same channel and only its name varies.
    return new NotificationChannel("com.google.android.gms.availability", channelName, NotificationManager.IMPORTANCE_HIGH);
  }

  public static void setColorMode(Configuration configuration, int colorMode) {
    configuration.colorMode = colorMode;
  }

  public static void createSymbolicLink(Path link, Path target, FileAttribute[] attributes) throws IOException {
    // Any IOException from Files reaches the caller unchanged.
    Files.createSymbolicLink(link, target, attributes);
  }
}
