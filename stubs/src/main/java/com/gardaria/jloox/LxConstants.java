/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

/**
 * Constants of the host (none are used by the layouts).
 */
public interface LxConstants {
}
