/*
 * One command of SVG path data: its letter and its numbers. b draws a list of them into a Path by
 * writing them back as path data for androidx's PathParser, whose nodes cannot be built outside it.
 */
package t;

import android.graphics.Path;

import androidx.core.graphics.PathParser;

public final class f_2 {
  private final char type;
  private final float[] params;

  public f_2(char type, float[] params) {
    this.type = type;
    this.params = params;
  }

  public static void b(f_2[] nodes, Path path) {
    StringBuilder data = new StringBuilder();
    for (f_2 node : nodes) {
      data.append(node.type);
      for (int i = 0; i < node.params.length; i++) {
        // Float.toString gives back exactly the same float when parsed again.
        data.append(i == 0 ? "" : ",").append(node.params[i]);
      }
    }
    PathParser.nodesToPath(PathParser.createNodesFromPathData(data.toString()), path);
  }
}
