/*
 * VersionInfo's Parcelable.Creator: the creator-by-kind parcel.ParcelableCreatorFactory under the
 * name the Java side uses, typed for the class it is assigned to; kind 28 reads a VersionInfo.
 */
package F;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableCreatorFactory;

public final class l_2<T> implements Parcelable.Creator<T> {
  private final ParcelableCreatorFactory factory;

  public l_2(int kind) {
    this.factory = new ParcelableCreatorFactory(kind);
  }

  @SuppressWarnings("unchecked")
  @Override public T createFromParcel(Parcel source) {
    return (T) factory.createFromParcel(source);
  }

  @SuppressWarnings("unchecked")
  @Override public T[] newArray(int size) {
    return (T[]) factory.newArray(size);
  }
}
