package com.galvarex;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * An event with up to four argument types. Listeners are (object, method name) pairs; trigger()
 * calls each listener's public method of that name that takes the event's arguments, in the order
 * the listeners were added.
 */
public class MabEvent<A, B, C, D> {
  private final List<Object[]> listeners = new ArrayList<Object[]>();

  public synchronized void add(Object obj, String method_name) {
    listeners.add(new Object[] { obj, method_name });
  }

  /** With unique set, the pair is added only if it is not there yet. */
  public synchronized void add(Object obj, String method_name, boolean unique) {
    if (!unique || indexOf(obj, method_name) < 0) {
      add(obj, method_name);
    }
  }

  public synchronized void remove(Object obj, String method_name) {
    int index = indexOf(obj, method_name);
    if (index >= 0) {
      listeners.remove(index);
    }
  }

  public synchronized int listenerCount() {
    return listeners.size();
  }

  public void trigger(Object... args) {
    List<Object[]> current;
    synchronized (this) {
      current = new ArrayList<Object[]>(listeners);
    }
    for (Object[] listener : current) {
      for (Method method : listener[0].getClass().getMethods()) {
        if (method.getName().equals(listener[1]) && method.getParameterTypes().length == args.length) {
          try {
            method.invoke(listener[0], args);
          } catch (Exception e) {
            MabLog.err("MabEvent failed to call " + listener[1] + " - " + e.getCause());
          }
          break;
        }
      }
    }
  }

  private int indexOf(Object obj, String method_name) {
    for (int i = 0; i < listeners.size(); i++) {
      if (listeners.get(i)[0] == obj && listeners.get(i)[1].equals(method_name)) {
        return i;
      }
    }
    return -1;
  }
}
