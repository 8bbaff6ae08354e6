// Stand-in for the FreeWheel ad service's Logger (its log level); see README, stubs/.
package tv.freewheel.utils;

public class Logger {
  public static void setLogLevel(int level) {
  }
}
