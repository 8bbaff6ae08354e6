// Stand-in for the Facebook SDK's Response (graph service); see README, stubs/.
package com.facebook;

public class Response {
  private final FacebookRequestError error;

  Response(FacebookRequestError error) {
    this.error = error;
  }

  public FacebookRequestError getError() {
    return error;
  }
}
