// Stand-in for the Facebook SDK's GraphUser (graph data); see README, stubs/.
package com.facebook.model;

public class GraphUser extends GraphObject {
  public GraphUser(String id, String name) {
    setProperty("id", id);
    setProperty("name", name);
  }

  public String getId() {
    return (String) getProperty("id");
  }

  public String getName() {
    return (String) getProperty("name");
  }
}
