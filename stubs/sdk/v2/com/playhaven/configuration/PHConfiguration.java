// Stand-in for the PlayHaven ad service's PHConfiguration (the app's credentials); see README, stubs/.
package v2.com.playhaven.configuration;

import android.content.Context;
import android.util.Log;

public class PHConfiguration {
  public void setCredentials(Context context, String token, String secret) {
    Log.i("PlayHaven", "credentials " + token);
  }
}
