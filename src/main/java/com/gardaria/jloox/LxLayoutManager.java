/*
 * Abstract base for graph layout managers: it keeps an ordered list of LxComponent members, tells
 * LxLayoutListener objects when members are added, removed or restacked, and saves or restores
 * that list in the JLX stream format. A layout starts with run(), which calls the subclass hook
 * performLayout() either on the caller's thread or through a LayoutThread. That thread holds the
 * manager's monitor for the whole run, then records the result and runs nested layout managers
 * when propagation is on. Helpers fit members to the manager's rectangle or the manager to its
 * members. A lazily created SettingsDialog lets the user toggle propagation, apply subclass
 * settings and rerun the layout.
 */
package com.gardaria.jloox;

import com.gardaria.jloox.layout.LxSpringLayout;
import com.gardaria.jloox.layout.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public abstract class LxLayoutManager extends LxAbstractRectangle {

  /**
   * Closed set of fit modes used by fitComponentsToManagerBounds; each instance registers itself
   * in fitPolicies, so the int written to a stream can be mapped back to the same shared instance.
   */
  public static class FitPolicy {
    private static List fitPolicies;
    public static final FitPolicy ALWAYS;
    public static final FitPolicy AS_NEEDED;
    public static final FitPolicy NEVER;
    private String name;
    private int value;
    
    static {
      // The list must exist before the three constants are built, because each constructor call
      // appends to it; the list order is therefore ALWAYS, AS_NEEDED, NEVER.
      fitPolicies = new ArrayList();
      ALWAYS = new FitPolicy(0, "Always");
      AS_NEEDED = new FitPolicy(1, "As needed");
      NEVER = new FitPolicy(2, "Never");
    }
    
    private FitPolicy(int value, String nameStr) {
      this.value = value;
      name = nameStr;
      fitPolicies.add(this);
    }
    public String getName() {
      return name;
    }
    
    public int getIntValue() {
      return value;
    }
    
    /**
     * Callers get a read-only view, so the registry that readFromJLX searches cannot be changed
     * from outside.
     */
    public static List getPolicies() {
      return Collections.unmodifiableList(FitPolicy.fitPolicies);
    }
    
    /**
     * Only the int value is stored; the display name is not written, so readFromJLX must find the
     * instance by that value.
     */
    public void saveAsJLX(OutputStream s) throws IOException {
      LxSaveUtils.writeInt(s, getIntValue());
    }
    /**
     * Linear search of the registry by stored value: reading 1 returns AS_NEEDED, and any value
     * other than 0, 1 or 2 returns null rather than throwing.
     */
    public static FitPolicy readFromJLX(InputStream s) throws IOException{
      FitPolicy retour;
      Iterator i;
      int val = LxSaveUtils.readInt(s);
      for(i = fitPolicies.iterator();i.hasNext(); ) {
        retour = (FitPolicy)i.next();
        if(retour.getIntValue() == val) {
          return retour;
        } 
      }
      return null;
    }
    
  }
	
  /**
   * Worker thread for the SEPARATE_PROCESS policy; the two flags are read and written only inside
   * methods synchronized on the thread object, and the layout's own monitor is held for the whole
   * run.
   */
  public static class LayoutThread extends Thread {
    private boolean _isSuspended;
    private boolean _isStopped;
    private final LxLayoutManager layout;

    public LayoutThread(final LxLayoutManager layout) {
      super();
      this.layout = layout;
      _isSuspended = false;
      _isStopped = false;
    }

    /**
     * notify() wakes a worker blocked in isGoing() while suspended, so a stop request also ends a
     * suspension.
     */
    public synchronized void requestStop() {
      _isStopped = true;
      notify();
    }

    /**
     * No notify is needed here because nothing waits for the flag to become true; the worker only
     * sees it at its next isGoing() call.
     */
    public synchronized void requestSuspend() {
      _isSuspended = true;
    }

    public synchronized void requestResume() {
      if (_isSuspended) {
        _isSuspended = false;
        notify();
      }
    }
    
    /**
     * Recurses into JPanel children and sets the enabled flag only on the non-panel JComponents
     * inside them, so nested controls of any depth are switched while the panels themselves keep
     * their state; plain AWT children are skipped.
     */
    void setEnabledComponent(JComponent comp, boolean enabled) {
      Component child[] = comp.getComponents();
      
      for (int i=0; i < child.length; i++) {
        if (child[i] instanceof JComponent) {
          if (child[i] instanceof JPanel) {
            setEnabledComponent((JComponent)child[i], enabled);
          } else {
            ((JComponent)child[i]).setEnabled(enabled);
          }
        }
      }
    }

    /**
     * Blocks the calling thread while a suspend is pending and no stop has been requested; the
     * while loop re-checks the flags after each wake-up, so a stray wake-up does not end the wait.
     * Returns false once a stop is requested, true otherwise.
     */
    public synchronized boolean isGoing() {
      while (_isSuspended && !_isStopped) {
        try {
          wait();
        }
          catch (InterruptedException ie) {}
        }
        return !_isStopped;
    }

    public void run() {
      int res;
        
      // Locking the manager makes the whole run mutually exclusive with its synchronized methods,
      // so getResult(), add() or remove() called from another thread wait until this layout
      // finishes.
      synchronized (layout) {
        // While the layout runs, the dialog's main-panel controls are disabled and a wait cursor
        // is shown; both are restored below after the result is stored.
        if (layout._dialog != null) {
          setEnabledComponent(layout._dialog.getMainPanel(), false);
          layout._dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        // As the same-thread branch of LxLayoutManager.run(), this path stores the result and
        // propagates.
        res = layout.performLayout();
        layout.setResult(res);
        if (layout.getPropagate()) layout.propagate();
        if (layout._dialog != null) {
          setEnabledComponent(layout._dialog.getMainPanel(), true);
          layout._dialog.setCursor(null);
        }
        // Clearing the reference last makes isLayoutRunning() report true until the result and
        // propagation are done, and lets the next run() start a new thread.
        layout.cleanThreadReference();
      }
    }
  }

  static final String CLASS_NAME = "LxLayoutManager";

  private String _version = null;

  public static final String SETTINGS_DIALOG_ACTION = "settings-dialog-action";

  /**
   * Execution policies and result codes; the result codes are negative, unlike the 0 that the
   * default performLayout returns.
   */
  public static int SAME_PROCESS = 0;
  public static int SEPARATE_PROCESS = 1;
  public static int LAYOUT_NOT_STARTED = -1;
  public static int LAYOUT_STARTED = -2;
  public static int LAYOUT_INTERRUPTED = -3;

  /**
   * Members in stacking order: index 0 is the bottom, which lower() targets, and the last element
   * is the top, which raise() targets.
   */
  private final Storage _list;
  private final transient java.util.Vector _layoutListeners;
  private boolean                 _propagate;
  protected SettingsDialog        _dialog;
  protected transient volatile LayoutThread _layoutThread;
  private int                     _executionPolicy;
  private int                     _threadPriority;
  /**
   * Holds LAYOUT_NOT_STARTED until a run finishes; a threaded run leaves it unchanged until the
   * worker calls setResult.
   */
  private transient int           _lastLayoutResult;
  private boolean                 _includeComponentLabels;

  // Action class registration is done once
  static private boolean actions_inited = false;

  public LxLayoutManager() {
    super();
    // Registration happens once across all four constructors.
    if (!actions_inited) {
      actions_inited = true;
      LxComponent.registerActionClass(SETTINGS_DIALOG_ACTION, SettingsDialogAction.class,
                                                              LxLayoutManager.class);
    }
    _list = new Storage();
    _layoutListeners = new Vector();
    _propagate = true;
    _dialog = null;
    _layoutThread = null;
    _executionPolicy = SAME_PROCESS;
    // Used as the Java thread priority, so it must stay within
    // Thread.MIN_PRIORITY..Thread.MAX_PRIORITY (1..10) or setPriority throws when run() starts the
    // thread.
    _threadPriority = 4;
    _lastLayoutResult = LAYOUT_NOT_STARTED;
    _includeComponentLabels = false;
  }

  public LxLayoutManager(LxContainer c) {
    super(c);
    if (!actions_inited) {
      actions_inited = true;
      LxComponent.registerActionClass(SETTINGS_DIALOG_ACTION, SettingsDialogAction.class,
                                                              LxLayoutManager.class);
    }
    _list = new Storage();
    _layoutListeners = new Vector();
    _propagate = true;
    _dialog = null;
    _layoutThread = null;
    _executionPolicy = SAME_PROCESS;
    _threadPriority = 4;
    _lastLayoutResult = LAYOUT_NOT_STARTED;
    _includeComponentLabels = false;
  }

  public LxLayoutManager(Rectangle2D r) {
    super(r);
    if (!actions_inited) {
      actions_inited = true;
      LxComponent.registerActionClass(SETTINGS_DIALOG_ACTION, SettingsDialogAction.class,
                                                              LxLayoutManager.class);
    }
    _list = new Storage();
    _layoutListeners = new Vector();
    _propagate = true;
    _dialog = null;
    _layoutThread = null;
    _executionPolicy = SAME_PROCESS;
    _threadPriority = 4;
    _lastLayoutResult = LAYOUT_NOT_STARTED;
    _includeComponentLabels = false;
  }

  public LxLayoutManager(LxContainer c, Rectangle2D r) {
    super(c,r);
    if (!actions_inited) {
      actions_inited = true;
      LxComponent.registerActionClass(SETTINGS_DIALOG_ACTION, SettingsDialogAction.class,
                                                              LxLayoutManager.class);
    }
    _list = new Storage();
    _layoutListeners = new Vector();
    _propagate = true;
    _dialog = null;
    _layoutThread = null;
    _executionPolicy = SAME_PROCESS;
    _threadPriority = 4;
    _lastLayoutResult = LAYOUT_NOT_STARTED;
    _includeComponentLabels = false;
  }


  /**
   * Every subclass prints as the same class-name constant unless it overrides this.
   */
  public String toString() {
    return CLASS_NAME;
  }

  /**
   * Reads fields in exactly the order saveAsJLX writes them: superclass data, version string (only
   * for streams at "1.3.0" or later by string comparison), propagate flag, end-of-part marker,
   * member count, marker, then each member reference followed by a marker.
   */
  public void readFromJLX(java.io.InputStream s, String version) throws IOException
  {
    final int componentCount;
    int i;

    final String componentReferences[];

    super.readFromJLX(s,version);
    // Files written by saveAsJLX carry "3.4.0", which compares at least "1.3.0", so the version
    // string is always present in them.
    if (version.compareTo("1.3.0") >= 0) _version = LxSaveUtils.readString(s);
    _propagate = LxSaveUtils.readBoolean(s);
    LxSaveUtils.readEndOfPart(s);
    componentCount = LxSaveUtils.readInt(s);
    componentReferences = new String[componentCount];
    LxSaveUtils.readEndOfPart(s);
    for (i = 0; i < componentCount; i++)
    {
      componentReferences[i] = LxSaveUtils.readReference(s);
      LxSaveUtils.readEndOfPart(s);
    }
    // Members are not added while reading; their references are kept in final locals captured by
    // this callback, and LxSaveUtils runs it later to look each reference up in the graph and
    // add() it, which fires componentAdded for each.
    LxSaveUtils.addPostProcessing(3, new LxSaveUtils.PostProcessing() {
                                             private final LxLayoutManager layout = LxLayoutManager.this;

                                             public void run() throws
                                                 IOException
                                             {
                                               LxComponent component;
                                               LxAbstractGraph graph;
                                               int i;

                                               graph = layout.getGraph();
                                               for (i = 0;
                                                    i < componentCount;
                                                    i++) {
                                                 component = LxSaveUtils.
                                                     getComponentByReference(graph,
                                                     componentReferences[i]);
                                                 layout.add(component);
                                               }
                                             }
                                   });
  }

  /**
   * Must stay field-for-field in step with readFromJLX; members are written as references, not as
   * full objects, so they must also be saved elsewhere in the graph.
   */
  public void saveAsJLX(OutputStream s) throws IOException
  {
    LxComponent components[];
    int i;

    super.saveAsJLX(s);
    LxSaveUtils.writeString(s, "3.4.0");
    LxSaveUtils.writeBoolean(s, _propagate);
    LxSaveUtils.writeEndOfPart(s);
    components = getComponents();
    LxSaveUtils.writeInt(s, components.length);
    LxSaveUtils.writeEndOfPart(s);
    for (i = 0; i < components.length; i++)
    {
      LxSaveUtils.writeReference(s, components[i]);
      LxSaveUtils.writeEndOfPart(s);
    }
  }

  public static void createInteractively(LxAbstractView v)
  {
    createInteractively(LxLayoutManager.class,
                        v);
  }

  /**
   * Appends at the top of the stacking order and fires componentAdded; duplicates are not checked,
   * so adding the same component twice lists it twice.
   */
  public synchronized void add(LxComponent c) {
    _list.addElement(c);
    fireComponentAdded(c);
  }

  public synchronized void add(LxComponent c, int index) {
    _list.insertElementAt(c,index);
    fireComponentAdded(c);
  }

  /**
   * A listener already registered is ignored, so each listener receives each event once.
   */
  public void addLayoutListener(LxLayoutListener _layoutListener) {
    if (!_layoutListeners.contains(_layoutListener)) _layoutListeners.addElement(_layoutListener);
  }

  public LxComponent getComponent(int i) {
    return (LxComponent)(_list.elementAt(i));
  }

  /**
   * Returns the first member, in stacking order, whose name equals the argument; a null name or no
   * match gives null.
   */
  public LxComponent getComponent(String name) {
    if (name == null) return null;
    int n = _list.size();

    for (int i = 0; i < n; i++) {
      LxComponent c = (LxComponent)(_list.elementAt(i));
      if (name.equals(c.getName())) return c;
    }
    return null;
  }

  public int getComponentCount()
  {
    // The null test covers calls made from the superclass constructor, before _list is assigned.
    if (_list == null) return 0;
    return _list.size();
  }

  /**
   * Compares by identity, not equals(), and returns -1 for null or for a component that is not a
   * member.
   */
  public int getComponentIndex(LxComponent c)
  {
    int n;

    if (c == null) return -1;
    n = _list.size();
    for (int i = 0; i < n;i++) if (_list.elementAt(i) == c) return i;
    return -1;
  }

  /**
   * Returns a snapshot array, so callers can iterate it while the member list changes.
   */
  public LxComponent[] getComponents()
  {
    LxComponent retour[] = new LxComponent[getComponentCount()];

    _list.copyInto(retour);
    return retour;
  }

  public SettingsDialog getSettingsDialog() {
    return _dialog;
  }

  /**
   * For every member link, and every graph link attached to a member node, that has path points,
   * replaces its path with two points at (0,0); links with no path points are left as they are.
   */
  protected void directLinks()
  {
    int   h_index;
    LxComponent  comp;
    LxAbstractLink l;

    for (h_index = 0; h_index < getComponentCount(); h_index++)
    {
      comp = getComponent(h_index);
      if (comp instanceof LxAbstractLink)
      {
        l = (LxAbstractLink)comp;
        if (l.getPathPointCount() > 0)
        {
          l.removeAllPathPoints();
          l.addPath(0,0);l.addPath(0,0);
        }
      }
      else
      {
        if (comp.getGraph() != null)
        {
          LxAbstractLink links[] = comp.getGraph().getLinks(comp);
          for (int i = 0; i < links.length; i++)
          {
            if (links[i].getPathPointCount() > 0)
            {
              links[i].removeAllPathPoints();
              links[i].addPath(0,0);
              links[i].addPath(0,0);
            }
          }
        }
      }
    }
  }

  /**
   * Moves the component to index 0, the bottom of the stack, and fires componentRestacked; nothing
   * is fired when it is already first.
   */
  public void lower(LxComponent c) {
    if (c == _list.firstElement()) return;
    _list.removeElement(c);
    _list.insertElementAt(c, 0);
    fireComponentRestacked(c);
  }
     
  /**
   * Removes the component and reinserts it at the end, the top of the stack, then fires
   * componentRestacked.
   */
  public void raise(LxComponent c) {
    if (c == _list.lastElement())return;
    _list.removeElement(c);
    _list.insertElementAt(c, _list.size());
    fireComponentRestacked(c);
  }

  /**
   * Only members can be removed; anything else throws IllegalArgumentException before the list or
   * the listeners are touched.
   */
  public synchronized void remove(LxComponent c) {
    if (_list.indexOf(c) == -1)	throw new IllegalArgumentException("bad item");
    _list.removeElement(c);
    fireComponentRemoved(c);
  }
  
  public synchronized void remove(int index) {
    LxComponent comp = getComponent(index);
    if (comp == null) throw new IllegalArgumentException("bad index");
    // remove(LxComponent) already notifies the listeners
    remove(comp);
  }

  /**
   * The snapshot is taken before clearing so that one componentRemoved event per former member can
   * be fired in stacking order; listeners already see an empty list.
   */
  public synchronized void removeAll() {
    LxComponent components[] = getComponents();

    _list.removeAllElements();
    for (int i = 0; i < components.length; i++) fireComponentRemoved(components[i]);
  }

  public void removeLayoutListener(LxLayoutListener _layoutListener) {
    _layoutListeners.removeElement(_layoutListener);
  }
  
  /**
   * Swaps the component with the one below it. For [a,b,c], stepDown(c) finds index 2, removes c
   * to give [a,b], and inserts at 1, giving [a,c,b].
   */
  public void stepDown(LxComponent c) {
    if (c == _list.firstElement()) return;
    int where = _list.indexOf(c);
    _list.removeElement(c);
    _list.insertElementAt(c, where -1);
    fireComponentRestacked(c);
  }
  
  /**
   * Swaps the component with the one above it. For [a,b,c], stepUp(a) finds index 0, removes a to
   * give [b,c], and inserts at 1, giving [b,a,c].
   */
  public void stepUp(LxComponent c) {
    if (c == _list.lastElement()) return;
    int where = _list.indexOf(c);
    _list.removeElement(c);
    _list.insertElementAt(c, where +1);
    fireComponentRestacked(c);
  }

  public boolean getPropagate() {
    return _propagate;
  }
  
  /**
   * Runs every member that is itself a layout manager, each under its own execution policy, and
   * ignores their results; returns 1 if at least one nested manager was found and 0 otherwise.
   * Nested managers with propagation on recurse further.
   */
  public int propagate() {
    LxComponent components[] = getComponents();
    int returnVal = 0;
    
    for (int i = 0; i < components.length; i++) {
      if (components[i] instanceof LxLayoutManager) {
        if (((LxLayoutManager)components[i]).run() != 0) {};
        returnVal = 1;
      }
    }
    return returnVal;
  }

  /**
   * Null for a manager not read from a stream or read from a stream older than "1.3.0".
   */
  public String getFileVersion() {
    return(_version);
  }
  /**
   * With SEPARATE_PROCESS, starts a worker only if none is running and returns LAYOUT_STARTED at
   * once; the worker cannot begin its work until this synchronized call returns. Any other policy
   * value runs the layout inline and returns performLayout's result.
   */
  public synchronized int run() {
    if (getExecutionPolicy() == SEPARATE_PROCESS) {
      if (_layoutThread == null) {
        _layoutThread = new LayoutThread(this);
        _layoutThread.setPriority(_threadPriority);
        _layoutThread.start();
      }
      return LAYOUT_STARTED;
    } else {
      int res = performLayout();
      setResult(res);
      if (getPropagate()) propagate();
      return res;
    }
  }
  
  /**
   * Subclass hook that does the actual placement; the base version does nothing and reports 0.
   */
  protected int performLayout() {
    return 0;
  }

  public void suspendLayout() {
    // The field is read once: the thread clears it when it ends.
    LayoutThread thread = _layoutThread;
    if (thread != null) thread.requestSuspend();
  }

  /**
   * Like the other controls here, this is not synchronized on the manager: the worker holds that
   * monitor for the whole layout, so a synchronized call would wait for the layout to finish.
   */
  public void abortLayout() {
    LayoutThread thread = _layoutThread;
    if (thread != null) thread.requestStop();
  }

  public void resumeLayout() {
    LayoutThread thread = _layoutThread;
    if (thread != null) thread.requestResume();
  }

  /**
   * Returns at once when no worker is running; an interrupt while waiting ends the wait silently.
   */
  public void waitEndOfLayout() {
    LayoutThread thread = _layoutThread;
    if (thread != null) {
      try {
        thread.join();
      }
      catch (InterruptedException e) {}
    }
  }
  
  public boolean isLayoutRunning() {
    return (_layoutThread != null);
  }
  
  public int getExecutionPolicy() {
    return _executionPolicy;
  }
  
  public void setExecutionPolicy(int executionPolicy) {
    _executionPolicy = executionPolicy;
  }

   /**
    * Unites the stroked bounds of all members. The first member replaces the rectangle rather than
    * being added, so the origin is not pulled in: members at (10,10,5,5) and (30,0,10,10) give
    * (10,0,30,20). With no members the result is (0,0,0,0).
    */
   public void getComponentsBounds(Rectangle2D bounds) {
    Rectangle2D.Double r = new Rectangle2D.Double();
    boolean first = true;
    int i;
    int nbComponents = getComponentCount();

    bounds.setRect(0,0,0,0);
    for (i = 0; i < nbComponents; i++) {
      LxComponent comp = getComponent(i);
      comp.getStrokedBounds2D(r);

      if (first) {
        first = false;
        bounds.setRect(r);
      } else bounds.add(r);
    }
  }
	
  /**
   * Shows a version information box with the running Java version and then ends the JVM.
   */
  public static void main(String[] args) {
    LxGraph graph = new LxGraph();
    LxSpringLayout manager = new LxSpringLayout();
    String outString = "Layout Vendor - www.vendor.example \n\nJava version: "
        + System.getProperty("java.version") + "\n"
        + "JLOOX Layout version: " + "3.4.0.0"
        + "\n";

    // create the window using the source string
    DialogFrame.
        showConfirmDialog(null, outString, "Version Information",
                          JOptionPane.DEFAULT_OPTION,
                          JOptionPane.INFORMATION_MESSAGE);
    System.exit(0);
  }
  
  /**
   * Resizes the manager to the stroked bounds of its members, or to (0,0,0,0) when it has none.
   */
  public void fitManagerToComponentBounds() {
    Rectangle2D r = new Rectangle2D.Double();

    getComponentsBounds(r);
    setBounds(r);
  }

  /**
   * Scales member positions by coef = content size / manager size. With content 200x100 and
   * manager 100x100, coefX is 2 and coefY is 1. NEVER, or any policy other than ALWAYS and
   * AS_NEEDED, changes nothing.
   */
  public void fitComponentsToManagerBounds(FitPolicy fitPolicy, boolean keepAspectRatio, boolean resizeComponents, boolean centerBounds) {
    double coefX, coefY;
    Rectangle2D.Double bounds = new Rectangle2D.Double();
    Rectangle2D r = new Rectangle2D.Double();

    if (fitPolicy == FitPolicy.ALWAYS || fitPolicy == FitPolicy.AS_NEEDED) {
      Rectangle2D mr = getBounds2D();
      getComponentsBounds(bounds);

      coefX = bounds.getWidth()/mr.getWidth();
      coefY = bounds.getHeight()/mr.getHeight();

      // AS_NEEDED raises each coef to at least 1, so content is only ever shrunk, never enlarged.
      if (fitPolicy == FitPolicy.AS_NEEDED) {
        if (coefX < 1.0) coefX = 1.0;
        if (coefY < 1.0) coefY = 1.0;
      }

      if (resizeComponents) {
        int i;
        double x0, y0;
        LxComponent c;
        int componentCount = getComponentCount();

        // Keeping the aspect ratio uses the larger coef on both axes. In the 200x100 example both
        // become 2, so a member at content-relative x 50 and width 20 moves to mr.x+25 with width
        // 10.
        if (keepAspectRatio && (coefX != 1.0 || coefY != 1.0)) coefX = coefY = Math.max(coefX,coefY);
        x0 = bounds.getX();
        y0 = bounds.getY();
        for (i = 0; i < componentCount; i++)  {
          c = getComponent(i);
          c.getStrokedBounds2D(r);
          c.setBounds( ((r.getX()-x0)/coefX) + mr.getX(),
                       ((r.getY()-y0)/coefY) + mr.getY(),
                       r.getWidth()/coefX,
                       r.getHeight()/coefY  );
        }
      }
      else {
        // Members keep their size here, so with keepAspectRatio the target rectangle is reduced to
        // the content size divided by the coef, and optionally centred inside the manager.
        if (keepAspectRatio) {
          coefX = coefY = Math.max(coefX, coefY);
          if (centerBounds) {
            mr.setRect( mr.getX() + 0.5*(mr.getWidth() - bounds.getWidth()/coefX),
                        mr.getY() + 0.5*(mr.getHeight() - bounds.getHeight()/coefY),
                        bounds.getWidth()/coefX,
                        bounds.getHeight()/coefY );
          } else  mr.setRect( mr.getX(),
                              mr.getY(),
                              bounds.getWidth()/coefX,
                              bounds.getHeight()/coefY );
        }

        int i;
        double x0, y0;
        LxComponent c;
        int componentCount = getComponentCount();

        x0 = bounds.getX();
        y0 = bounds.getY();
        for (i = 0; i < componentCount; i++)  {
          c = getComponent(i);
          c.getStrokedBounds2D(r);
          // Links are scaled in position and size from the manager's own bounds, not from the
          // adjusted target rectangle, unlike the nodes in the other branch.
          if (c instanceof LxAbstractLink) {
            c.setBounds( ((r.getX()-x0)/coefX) + getBounds().getX(),
                       ((r.getY()-y0)/coefY) + getBounds().getY(),
                       r.getWidth()/coefX,
                       r.getHeight()/coefY  );
          } else {
            double xx,yy;
            // A node whose centre is in the left or top half keeps its scaled gap to the left or
            // top edge; one in the other half keeps its scaled gap to the far edge. With content x
            // 0..200, target 0..100 and coefX 2, a node at x 150 with width 20 goes to 100 - 30/2
            // - 20 = 65.
            double dx = r.getCenterX() - x0;
            double dy = r.getCenterY() - y0;
            if (coefX != 1.0) {
              if (dx <= bounds.getWidth()/2.0)
                xx = ((r.getX()-x0)/coefX) + mr.getX();
              else
                xx = mr.getX() + mr.getWidth() - (((x0+bounds.getWidth()) - (r.getX()+r.getWidth()))/coefX) - r.getWidth();
            } else {
              // With a coef of exactly 1, the node is only shifted from the content origin to the
              // target origin.
              xx = r.getX()-x0+mr.getX();
            }
            if (coefY != 1.0) {
              if (dy <= bounds.getHeight()/2.0)
                yy = ((r.getY()-y0)/coefY) + mr.getY();
              else
                yy = mr.getY() + mr.getHeight() - (((y0+bounds.getHeight()) - (r.getY()+r.getHeight()))/coefY) - r.getHeight();

            } else {
              yy = r.getY()-y0+mr.getY();
            }
            c.setX(xx);
            c.setY(yy);
          }
        }
      }
    }
  }


  /**
   * Synchronized on the manager; the worker calls it while already holding that monitor, so the
   * lock is re-entered rather than waited for.
   */
  private synchronized void cleanThreadReference() {
    _layoutThread = null;
  }
    
  private synchronized void setResult(int result) {
    _lastLayoutResult = result;
  }

  /**
   * Blocks while a threaded layout holds the monitor, so a caller gets either the previous result
   * or the finished new one.
   */
  public synchronized int getResult() {
    return _lastLayoutResult;
  }

  public void setLayoutPriority(int priority) {
    _threadPriority = priority;
  }

  public int  getLayoutPriority() {
    return _threadPriority;
  }

  public void preLayoutProcess() {
  }

  public void postLayoutProcess() {
  }
  
  public void setPropagate(boolean propagate) {
    _propagate = propagate;
  }
  
  protected SettingsDialog createSettingsDialog() {
    return new SettingsDialog(this);
  }

  protected void fireComponentAdded(LxComponent _component) {
    // Each fire method builds one event with its own type code and delivers it to the listeners in
    // registration order through the matching callback.
    LxLayoutEvent event = new LxLayoutEvent(this, 300, _component);

    for (int i = 0; i < _layoutListeners.size(); i++) {
      LxLayoutListener listener = (LxLayoutListener) _layoutListeners.elementAt(i);
      listener.componentAdded(event);
    }
  }
  
  protected void fireComponentRemoved(LxComponent _component) {
    LxLayoutEvent event = new LxLayoutEvent(this, 301, _component);
    
    for (int i = 0; i < _layoutListeners.size(); i++) {
      LxLayoutListener listener = (LxLayoutListener) _layoutListeners.elementAt(i);
      listener.componentRemoved(event);
    }
  }
  
  protected void fireComponentRestacked(LxComponent _component) {
    LxLayoutEvent event = new LxLayoutEvent(this, 302, _component);
    
    for (int i = 0; i < _layoutListeners.size(); i++) {
      LxLayoutListener listener = (LxLayoutListener) _layoutListeners.elementAt(i);
      listener.componentRestacked(event);
    }
  }
  
  /**
   *  Get parent frame
   */
  private Frame getFrame() {   
    // Walks up the parent chain from the graph's first view and returns the first Frame found;
    // null when there is no graph or no enclosing Frame, and the dialog then has no owner frame.
    if (getGraph() == null) return null;
    Component c;
    for( c = getGraph().getView(0); 
         c != null;
         c = c.getParent() ) {
      
    if( c instanceof Frame )
      return (Frame)c;
    }
    return null; // not found
  }

  public boolean isIncludingComponentLabels() {
    return _includeComponentLabels;
  }

  public void setIncludingComponentLabels(boolean include) {
    _includeComponentLabels = include;
  }

  /**
   * Fills and returns the given rectangle, or a new one when it is null; stroked bounds (which
   * include labels) are used only when labels are included.
   */
  public Rectangle2D getComponentBounds(LxComponent c, Rectangle2D r) {
    if (r == null) r = new Rectangle2D.Double();
    if (isIncludingComponentLabels()) c.getStrokedBounds2D(r);
    else c.getBounds2D(r);
    return r;
  }

  public Rectangle2D getComponentBounds(LxComponent c) {
    return getComponentBounds(c, null);
  }

  /**
   * The setComponent* methods place the stroked box, not the plain one, when labels are included,
   * by subtracting the offset between the two. If the stroked x is 90 and the plain x is 100, the
   * offset is -10, so setComponentX(c, 50) calls c.setX(60).
   */
  public void setComponentCenterX(LxComponent c, double x) {
    double offset = 0.0;
    if (isIncludingComponentLabels()) offset = c.getStrokedBounds2D().getCenterX() - c.getCenterX();
    c.setCenterX(x - offset);
  }

  public void setComponentCenterY(LxComponent c, double y) {
    double offset = 0.0;
    if (isIncludingComponentLabels()) offset = c.getStrokedBounds2D().getCenterY() - c.getCenterY();
    c.setCenterY(y - offset);
  }

  public void setComponentX(LxComponent c, double x) {
    double offset = 0.0;
    if (isIncludingComponentLabels()) offset = c.getStrokedBounds2D().getX() - c.getX();
    c.setX(x - offset);
  }

  public void setComponentY(LxComponent c, double y) {
    double offset = 0.0;
    if (isIncludingComponentLabels()) offset = c.getStrokedBounds2D().getY() - c.getY();
    c.setY(y - offset);
  }

  /**
   * Registered once under SETTINGS_DIALOG_ACTION; it builds the manager's dialog on first use and
   * afterwards only shows the same instance again.
   */
  private final static class SettingsDialogAction extends LxAbstractAction {
    private final LxLayoutManager  layout;

    SettingsDialogAction(LxLayoutManager layout)
    {
      super(SETTINGS_DIALOG_ACTION, "Layout settings", "Popup the layout settings dialog box.", null, true);
      this.layout = layout;
    }

    public void processAction(ActionEvent event)
    {
      if (layout._dialog == null)
      {
        layout._dialog = layout.createSettingsDialog();
        // Centring happens only when the dialog is created, so later calls keep any position the
        // user has given it.
        layout._dialog.setLocationRelativeTo(layout._dialog.getOwner());
        layout._dialog.setVisible(true);
      }
      else
      {
        layout._dialog.setVisible(true);
      }
    }
  }

  public static class SettingsDialog extends JDialog
  {
    /**
     * Text field for a real value that validates itself when Enter is pressed or focus is lost.
     */
    public static class JDoubleField extends JTextField
    {
      final SettingsDialog dialog;

      public JDoubleField(SettingsDialog dialog, double val)
      {
        super(6);
        this.dialog = dialog;
        setText(""+val);
        addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event)
            {
              getValue();
            }
          });
        addFocusListener(new FocusListener()
          {
            public void focusGained(FocusEvent e)
            {
            }

            public void focusLost(FocusEvent e)
            {
              getValue();
            }
          });
      }

      /**
       * Returns the parsed value, or NaN after showing an error dialog; on failure it also selects
       * the text, takes focus and clears the dialog's success flag, which stops apply() from
       * running the layout.
       */
      public double getValue()
      {
        double val = Double.NaN;

        try
        {
          val = (Double.valueOf(getText())).doubleValue();
        }
        catch(NumberFormatException e)
        {
          val=Double.NaN;
          JOptionPane.showConfirmDialog(JDoubleField.this,
                                        Resources.get(NUMBER_ERROR, "Field content is not a valid real number"),
                                        Resources.get(ERROR_TITLE, "Layout error"),
                                        JOptionPane.DEFAULT_OPTION,
                                        JOptionPane.ERROR_MESSAGE);
          selectAll();
          requestFocus();
          dialog._doubleParseSuccess = false;
        }
        return (val);
      }
    }

    public static final int stdSpacing = 6;
    public static final Insets stdInsets = new Insets(3, 3, 3, 3);
    public static final Border stdBorder =  new CompoundBorder(new EtchedBorder(), new EmptyBorder(stdSpacing,stdSpacing,stdSpacing,stdSpacing));
    public static final Border stdHalfBorder = new CompoundBorder(new EtchedBorder(), new EmptyBorder(stdInsets));
    private static final String ACTION  =  "settings-dialog";
    private static final String DIALOG_APPLY = ACTION + "ApplyLabel";
    private static final String DIALOG_CLOSE = ACTION + "CloseLabel";
    private static final String DIALOG_REORDER = ACTION+"ReorderLabel";
    private static final String DIALOG_PROPAGATION = ACTION+"PropagationLabel";
    private static final String DIALOG_PROPAGATE = ACTION+"PropagateLabel";
    private static final String ERROR_TITLE = ACTION+"ErrorTitle";
    private static final String NUMBER_ERROR = ACTION+"NumberErrorLabel";


    /**
     * Reset to true at the start of apply() and cleared by any JDoubleField that fails to parse
     * during the apply listeners.
     */
    private boolean _doubleParseSuccess = true;
    private LxLayoutManager        _layout;
    private JPanel                 _mainPanel;
    private JButton                _focusButton;
    private final Vector           _applyListeners = new Vector();

    /**
     * Subclasses add their controls to the vertical main panel; the Apply, Reorder and Close
     * buttons sit in a separate south panel.
     */
    public SettingsDialog(LxLayoutManager layout) {
      super(layout.getFrame());
      _layout = layout;

      _mainPanel = new JPanel();

      // Apply panel
      JPanel applyPanel = new JPanel();

      // Propagation checkbox
      JCheckBox propagateCheckBox = new JCheckBox(" " + Resources.get(DIALOG_PROPAGATE, "Propagate"), layout.getPropagate());
      JPanel propagatePanel = new JPanel(new BorderLayout());

      propagatePanel.setBorder(stdBorder);
      propagatePanel.add("North", new JLabel(Resources.get(DIALOG_PROPAGATION, "Propagation")));
      propagatePanel.add("West", Box.createHorizontalStrut(20));
      propagatePanel.add("Center", propagateCheckBox);

      // Apply button
      final JButton applyButton = new JButton(Resources.get(DIALOG_APPLY, "Apply"));
      final JCheckBox fPropagateCheckBox = propagateCheckBox;
      final LxLayoutManager fLayout = layout;
      _mainPanel.setLayout(new BoxLayout(_mainPanel, BoxLayout.Y_AXIS));
      _mainPanel.setBorder(new EmptyBorder(stdSpacing, stdSpacing, stdSpacing, stdSpacing));
      _mainPanel.add(propagatePanel);
      _mainPanel.add(Box.createVerticalStrut(stdSpacing));

      applyButton.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent event)
          {
            // The checkbox value is stored before apply() so that the layout started by apply()
            // already uses the new propagation setting.
            fLayout.setPropagate(fPropagateCheckBox.isSelected());
            apply(event);
          }
        });
      applyPanel.add(applyButton);
      getRootPane().setDefaultButton(applyButton);

      // Reorder button
      final JButton reorderButton = new JButton(Resources.get(DIALOG_REORDER, "Reorder"));
      reorderButton.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent event)
          {
            // Reorder reruns the layout without calling the apply listeners, so unapplied field
            // values are ignored.
            _layout.run();
          }
        });
      applyPanel.add(reorderButton);
      // This button gets focus each time the dialog is shown, through the overridden setVisible.
      _focusButton = reorderButton;

      // Close button
      final JButton closeButton = new JButton(Resources.get(DIALOG_CLOSE, "Close"));
      closeButton.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent event)
          {
            setVisible(false);
          }
        });
      applyPanel.add(closeButton);

      // Dismiss dialog with ESC key
      ActionListener escapeListener = new ActionListener(){
        public void actionPerformed(ActionEvent e)
          {
            setVisible(false);
          }
        };

      KeyStroke escape = KeyStroke.getKeyStroke('\u001b');

      getRootPane().registerKeyboardAction(escapeListener, escape, JComponent.WHEN_IN_FOCUSED_WINDOW);
      getContentPane().add(applyPanel, "South");
      getContentPane().add(_mainPanel, "Center");

      // Closing only hides the window, so the action can show the same dialog again with its state
      // kept.
      addWindowListener(new WindowAdapter() {public void windowClosing(WindowEvent e) {setVisible(false);}});
      pack();
    }

    public void addApplyListener(ActionListener applyListener)
    {
      _applyListeners.add(applyListener);
    }

    public JPanel getMainPanel()
    {
      return _mainPanel;
    }

    public void setVisible(boolean value)
    {
      super.setVisible(value);
      if (value) _focusButton.requestFocus();
    }

    /**
     * Calls the apply listeners from the last added to the first, then runs the layout only if
     * none of the double fields reported a parse failure.
     */
    public void apply(ActionEvent event) {

      _doubleParseSuccess = true;
      for(int i = _applyListeners.size(); --i >= 0; )
      {
        ((ActionListener) _applyListeners.get(i)).actionPerformed(event);
      }
      if (_doubleParseSuccess) {
        _layout.run();
      }
    }
  }
}
