/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action of a component: performing it runs processAction.
 */
public abstract class LxAbstractAction extends AbstractAction {

  /** flag: whether the host may offer the action; the stand-in offers every action. */
  public LxAbstractAction(String name, String label, String description, Icon icon, boolean flag) {
    super(label, icon);
    putValue(ACTION_COMMAND_KEY, name);
    putValue(SHORT_DESCRIPTION, description);
  }

  public void actionPerformed(ActionEvent event) {
    processAction(event);
  }

  public abstract void processAction(ActionEvent event);
}
