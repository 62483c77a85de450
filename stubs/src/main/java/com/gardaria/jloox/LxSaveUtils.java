/*
 * Stand-in of the diagram core (not the real core): a small working replacement written from the
 * callers of this repository, so that the layouts build and run.
 */
package com.gardaria.jloox;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Writes and reads the values of a saved diagram. Each value is preceded by a one-byte tag, so
 * reading a value of another kind (or anything but an end-of-part marker in readEndOfPart)
 * throws an IOException. Components are written as references (their index in their container)
 * and found again in a graph once everything is read, by post-processing steps that the reader
 * runs with runPostProcessing().
 */
public final class LxSaveUtils {

  /** A step run after the whole diagram is read. */
  public interface PostProcessing {
    void run() throws IOException;
  }

  private static final int INT = 'I', DOUBLE = 'D', BOOLEAN = 'B', STRING = 'S', BOOLEANS = 'A', END = 'E';

  /** Entries {Integer priority, PostProcessing}, in the order added. */
  private static final List _postProcessings = new ArrayList();

  private LxSaveUtils() {
  }

  private static DataOutputStream out(OutputStream s, int tag) throws IOException {
    DataOutputStream d = new DataOutputStream(s);
    d.writeByte(tag);
    return d;
  }

  private static DataInputStream in(InputStream s, int tag) throws IOException {
    DataInputStream d = new DataInputStream(s);
    int t = d.readUnsignedByte();
    if (t != tag) throw new IOException("expected '" + (char) tag + "', read '" + (char) t + "'");
    return d;
  }

  public static void writeInt(OutputStream s, int v) throws IOException {
    out(s, INT).writeInt(v);
  }

  public static int readInt(InputStream s) throws IOException {
    return in(s, INT).readInt();
  }

  public static void writeDouble(OutputStream s, double v) throws IOException {
    out(s, DOUBLE).writeDouble(v);
  }

  public static double readDouble(InputStream s) throws IOException {
    return in(s, DOUBLE).readDouble();
  }

  public static void writeBoolean(OutputStream s, boolean v) throws IOException {
    out(s, BOOLEAN).writeBoolean(v);
  }

  public static boolean readBoolean(InputStream s) throws IOException {
    return in(s, BOOLEAN).readBoolean();
  }

  /** A null string is written too. */
  public static void writeString(OutputStream s, String v) throws IOException {
    DataOutputStream d = out(s, STRING);
    d.writeBoolean(v != null);
    if (v != null) d.writeUTF(v);
  }

  public static String readString(InputStream s) throws IOException {
    DataInputStream d = in(s, STRING);
    return d.readBoolean() ? d.readUTF() : null;
  }

  public static void writeBooleanArray(OutputStream s, boolean[] v) throws IOException {
    DataOutputStream d = out(s, BOOLEANS);
    d.writeInt(v.length);
    for (int i = 0; i < v.length; i++) d.writeBoolean(v[i]);
  }

  /** Reads an array written with writeBooleanArray; its length must be length. */
  public static boolean[] readBooleanArray(InputStream s, int length) throws IOException {
    DataInputStream d = in(s, BOOLEANS);
    int n = d.readInt();
    if (n != length) throw new IOException("expected " + length + " booleans, read " + n);
    boolean[] v = new boolean[n];
    for (int i = 0; i < n; i++) v[i] = d.readBoolean();
    return v;
  }

  public static void writeEndOfPart(OutputStream s) throws IOException {
    out(s, END);
  }

  public static void readEndOfPart(InputStream s) throws IOException {
    in(s, END);
  }

  /** Writes a reference to the component (null for a null component or one in no container). */
  public static void writeReference(OutputStream s, LxComponent c) throws IOException {
    LxContainer container = c == null ? null : c.getContainer();
    writeString(s, container == null ? null : String.valueOf(container.getComponentIndex(c)));
  }

  public static String readReference(InputStream s) throws IOException {
    return readString(s);
  }

  /** The component of the graph that the reference names, or null. */
  public static LxComponent getComponentByReference(LxAbstractGraph graph, String reference) {
    if (graph == null || reference == null) return null;
    int i;
    try {
      i = Integer.parseInt(reference);
    } catch (NumberFormatException e) {
      return null;
    }
    return (i >= 0 && i < graph.getComponentCount()) ? graph.getComponent(i) : null;
  }

  /** Adds a step run by runPostProcessing; lower priorities run first. */
  public static void addPostProcessing(int priority, PostProcessing p) {
    synchronized (_postProcessings) {
      _postProcessings.add(new Object[] { Integer.valueOf(priority), p });
    }
  }

  /** Adds a step of priority 0. */
  public static void addPostProcessing(PostProcessing p) {
    addPostProcessing(0, p);
  }

  /**
   * Runs the steps added while reading, lower priorities first and, within a priority, in the
   * order added; then forgets them. The reader calls it once it has read everything.
   */
  public static void runPostProcessing() throws IOException {
    Object[][] steps;
    synchronized (_postProcessings) {
      steps = (Object[][]) _postProcessings.toArray(new Object[_postProcessings.size()][]);
      _postProcessings.clear();
    }
    List sorted = new ArrayList(java.util.Arrays.asList(steps));
    Collections.sort(sorted, new Comparator() {
      public int compare(Object a, Object b) {
        return ((Integer) ((Object[]) a)[0]).compareTo((Integer) ((Object[]) b)[0]);
      }
    });
    for (int i = 0; i < sorted.size(); i++) ((PostProcessing) ((Object[]) sorted.get(i))[1]).run();
  }
}
