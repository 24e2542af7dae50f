/*
 * The creator-by-kind ParcelableCreatorFactory typed for the class it is assigned to, for Java
 * callers; kind 28 reads a VersionInfo.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class TypedParcelableCreator<T> implements Parcelable.Creator<T> {
  private final ParcelableCreatorFactory factory;

  public TypedParcelableCreator(int kind) {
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
