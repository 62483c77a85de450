/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Host utilities.
 */
public final class Lx {
  private Lx() {
  }

  /** The image at that URL, null for a null URL. */
  public static Image getImage(URL url) {
    return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
  }
}
