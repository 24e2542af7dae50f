/*
 * Builds a toString such as "VersionInfo{name=a, version=7}" from the object's simple class name
 * and the fields added with h, through Guava's MoreObjects.ToStringHelper.
 */
package C0;

import com.google.common.base.MoreObjects;

public final class g_2 {
  private final MoreObjects.ToStringHelper helper;

  public g_2(Object self) {
    this.helper = MoreObjects.toStringHelper(self);
  }

  public g_2 h(String name, Object value) {
    helper.add(name, value);
    return this;
  }

  @Override public String toString() {
    return helper.toString();
  }
}
