/*
 * A not-null check: f throws NullPointerException for null, as Objects.requireNonNull does.
 */
package g0;

import java.util.Objects;

public final class s_2 {
  private s_2() {}

  public static void f(Object obj) {
    Objects.requireNonNull(obj);
  }
}
