// Stand-in for the Fyber rewarded video service's RequestError (why a request failed); see README, stubs/.
package com.fyber.requesters;

public class RequestError {
  private final String description;

  public RequestError(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }
}
