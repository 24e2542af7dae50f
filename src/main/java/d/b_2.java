/*
 * A result callback: the project's ActivityResultCallback under another name, with its one
 * method called c, so an implementation also serves wherever an ActivityResultCallback goes.
 */
package d;

import androidx.activity.result.ActivityResultCallback;

public interface b_2 extends ActivityResultCallback<Object> {
  void c(Object result);

  @Override default void onActivityResult(Object result) {
    c(result);
  }
}
