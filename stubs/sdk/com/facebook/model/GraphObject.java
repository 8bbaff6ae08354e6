// Stand-in for the Facebook SDK's GraphObject (graph data); see README, stubs/.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphObject {
  private final Map<String, Object> properties = new HashMap<String, Object>();

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  Object getProperty(String name) {
    return properties.get(name);
  }

  @Override
  public String toString() {
    return properties.toString();
  }

  public static class Factory {
    /**
     * Builds the type through its no-argument constructor, while the real SDK's GraphObject is an
     * interface.
     */
    public static <T extends GraphObject> T create(Class<T> type) {
      try {
        return type.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException(e);
      }
    }
  }
}
