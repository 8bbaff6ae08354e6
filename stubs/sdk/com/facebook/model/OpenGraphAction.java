// Stand-in for the Facebook SDK's OpenGraphAction (graph data); see README, stubs/.
package com.facebook.model;

public class OpenGraphAction extends GraphObject {
  public static class Factory {
    public static OpenGraphAction createForPost() {
      return new OpenGraphAction();
    }
  }
}
