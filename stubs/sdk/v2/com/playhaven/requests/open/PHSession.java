// Stand-in for the PlayHaven ad service's PHSession (session start and end); see README, stubs/.
package v2.com.playhaven.requests.open;

import android.content.Context;
import android.util.Log;

public class PHSession {
  public static void register(Context context) {
    Log.i("PlayHaven", "session register");
  }

  public static void unregister(Context context) {
    Log.i("PlayHaven", "session unregister");
  }
}
