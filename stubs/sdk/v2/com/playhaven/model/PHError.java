// Stand-in for the PlayHaven ad service's PHError (why content could not show); see README, stubs/.
package v2.com.playhaven.model;

public class PHError {
  private final int code;

  public PHError(int code) {
    this.code = code;
  }

  public int getErrorCode() {
    return code;
  }
}
