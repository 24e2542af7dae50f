/*
 * A one-argument function.
 */
package C0;

public interface e_2 {
  Object apply_2(Object input);
}
