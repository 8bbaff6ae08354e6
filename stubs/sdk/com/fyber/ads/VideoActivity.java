// Stand-in for the Fyber rewarded video service's video screen: a plain activity whose Close ends it with ENGAGEMENT_STATUS; see README, stubs/.
package com.fyber.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

public class VideoActivity extends Activity {
  /** Set by a run or test: how the user left the video (CLOSE_FINISHED: watched to the end) */
  public static String status = "CLOSE_FINISHED";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("Fyber video");
    Button close = new Button(this);
    close.setText("Close");
    close.setOnClickListener(v -> {
      setResult(RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", status));
      finish();
    });
    setContentView(close);
  }
}
