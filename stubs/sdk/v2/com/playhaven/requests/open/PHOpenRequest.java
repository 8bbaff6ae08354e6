// Stand-in for the PlayHaven ad service's PHOpenRequest (opens a session); see README, stubs/.
package v2.com.playhaven.requests.open;

import android.content.Context;
import android.util.Log;

public class PHOpenRequest {
  public void send(Context context) {
    Log.i("PlayHaven", "open");
  }
}
