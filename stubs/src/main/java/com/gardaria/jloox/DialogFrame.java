/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Dialog boxes of the host.
 */
public final class DialogFrame {
  private DialogFrame() {
  }

  /** Shows a confirm dialog as JOptionPane does and returns the option chosen. */
  public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
    return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
  }
}
