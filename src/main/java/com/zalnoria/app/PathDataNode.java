/*
 * One command of SVG path data: its letter and its numbers. nodesToPath draws a list of them into
 * a Path by writing them back as path data for androidx's PathParser, whose own PathDataNode cannot
 * be built outside it.
 */
package com.zalnoria.app;

import android.graphics.Path;

import androidx.core.graphics.PathParser;

public final class PathDataNode {
  private final char type;
  private final float[] params;

  public PathDataNode(char type, float[] params) {
    this.type = type;
    this.params = params;
  }

  public static void nodesToPath(PathDataNode[] nodes, Path path) {
    StringBuilder data = new StringBuilder();
    for (PathDataNode node : nodes) {
      data.append(node.type);
      for (int i = 0; i < node.params.length; i++) {
        // Float.toString gives back exactly the same float when parsed again.
        data.append(i == 0 ? "" : ",").append(node.params[i]);
      }
    }
    PathParser.nodesToPath(PathParser.createNodesFromPathData(data.toString()), path);
  }
}
