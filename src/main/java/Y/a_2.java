/*
 * Writes tagged fields into a Parcel. Each field starts with a header int, size << 16 | id; a size
 * of 0xFFFF means the size follows as an int of its own. An object is a field of that long form
 * whose size is patched in once its fields are written.
 */
package Y;

import android.os.Parcel;

public final class a_2 {
  private a_2() {}

  // Begins an object with the given id and returns the position of its size, for R.
  public static int Q(Parcel parcel, int id) {
    parcel.writeInt(0xFFFF0000 | id);
    int headerPosition = parcel.dataPosition();
    parcel.writeInt(0);
    return headerPosition;
  }

  // A null string writes no field at all, so it reads back as absent.
  public static void N(Parcel parcel, int id, String value) {
    if (value == null) {
      return;
    }
    int headerPosition = Q(parcel, id);
    parcel.writeString(value);
    R(parcel, headerPosition);
  }

  public static void S(Parcel parcel, int id, int size) {
    if (size >= 0xFFFF) {
      parcel.writeInt(0xFFFF0000 | id);
      parcel.writeInt(size);
    } else {
      parcel.writeInt(size << 16 | id);
    }
  }

  // Writes the length of everything after the size int and leaves the position at the end.
  public static void R(Parcel parcel, int headerPosition) {
    int end = parcel.dataPosition();
    parcel.setDataPosition(headerPosition);
    parcel.writeInt(end - headerPosition - 4);
    parcel.setDataPosition(end);
  }

  // For a header int just read: reads a long-form size if one follows and returns where the
  // field ends. The field's id is header & 0xFFFF.
  public static int end(Parcel parcel, int header) {
    int size = header >>> 16;
    if (size == 0xFFFF) {
      size = parcel.readInt();
    }
    return parcel.dataPosition() + size;
  }
}
