/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.util.Vector;

/**
 * The vector-like list a layout keeps its components in.
 */
public class Storage extends Vector {
  public Storage() {
  }
}
