/*
 * Base of Parcelables that write no file descriptors: describeContents is always 0.
 */
package h0;

import android.os.Parcelable;

public abstract class a_2 implements Parcelable {
  @Override public int describeContents() {
    return 0;
  }
}
