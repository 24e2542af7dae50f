/*
 * A Parcelable pair of a name and a version number, where the version is given as a long or, when
 * the long is -1, taken from an int. Equality, hashing, toString and parceling all go through
 * getVersion, so two instances that differ only in which field carries the number compare equal.
 */
package app.playservices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.common.base.MoreObjects;

import java.util.Arrays;

import parcel.TypedParcelableCreator;

public final class VersionInfo extends AbstractSafeParcelable {
  public static final Parcelable.Creator<VersionInfo> CREATOR = new TypedParcelableCreator<>(28);
  public final String name;
  public final int fallbackVersion;
  public final long version;

  public VersionInfo(String name, int fallbackVersion, long version) {
    this.name = name;
    this.fallbackVersion = fallbackVersion;
    this.version = version;
  }

  // -1 means no long version was given, so the int one is used.
  public final long getVersion() {
    return this.version == -1L ? this.fallbackVersion : this.version;
  }

  @Override public final boolean equals(Object obj) {
    if (obj instanceof VersionInfo) {
      VersionInfo other = (VersionInfo) obj;
      String otherName = other.name;
      String thisName = this.name;
      // Names match when both are null or equal; for example ("a", 7, -1L) and the two-argument
      // ("a", 7L) both yield version 7 and are equal, though their fallbackVersion fields differ.
      if (((thisName != null && thisName.equals(otherName)) || (thisName == null && otherName == null)) && getVersion() == other.getVersion()) {
        return true;
      }
    }
    return false;
  }

  @Override public final int hashCode() {
    // Hashes the same name and effective version that equals compares, so equal objects get equal
    // hashes.
    Object[] result = {this.name, getVersion()};
    return Arrays.hashCode(result);
  }

  @Override public final String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("name", this.name);
    helper.add("version", getVersion());
    return helper.toString();
  }

  @Override public final void writeToParcel(Parcel parcel, int flags) {
    // The position returned here is passed back to finishObjectHeader once all three fields are
    // written.
    int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeString(parcel, 1, this.name, false);
    // Field 2 holds the raw int fallback, while field 3 holds the effective version rather than
    // the stored long, so a -1 long is written only when the fallback is also -1.
    SafeParcelWriter.writeInt(parcel, 2, this.fallbackVersion);
    SafeParcelWriter.writeLong(parcel, 3, getVersion());
    SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
  }

  public VersionInfo(String name, long version) {
    this.name = name;
    this.version = version;
    // -1 marks the int as unset; getVersion ignores it whenever version is not -1.
    this.fallbackVersion = -1;
  }
}
