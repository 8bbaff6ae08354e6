// Stand-in for the Facebook SDK's OpenGraphObject (graph data); see README, stubs/.
package com.facebook.model;

public class OpenGraphObject extends GraphObject {
  public static class Factory {
    public static OpenGraphObject createForPost(String type) {
      OpenGraphObject object = new OpenGraphObject();
      object.setProperty("type", type);
      return object;
    }
  }
}
