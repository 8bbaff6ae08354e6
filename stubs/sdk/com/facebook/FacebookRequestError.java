// Stand-in for the Facebook SDK's FacebookRequestError (graph service); see README, stubs/.
package com.facebook;

public class FacebookRequestError {
  private final String message;

  FacebookRequestError(String message) {
    this.message = message;
  }

  public String getErrorMessage() {
    return message;
  }
}
