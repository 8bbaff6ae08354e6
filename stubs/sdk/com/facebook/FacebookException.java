// Stand-in for the Facebook SDK's FacebookException (social service); see README, stubs/.
package com.facebook;

public class FacebookException extends RuntimeException {
  public FacebookException(String message) {
    super(message);
  }
}
