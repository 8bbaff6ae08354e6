// Stand-in for the Facebook SDK's WebDialog (web feed and request dialogs); see README, stubs/.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Session;

/** A plain dialog showing what would be sent: the send/post button completes it with the service's answer, Cancel with none */
public class WebDialog extends Dialog {
  public interface OnCompleteListener {
    void onComplete(Bundle values, FacebookException error);
  }

  WebDialog(Context context, final String action, final Bundle parameters, final OnCompleteListener listener) {
    super(context);
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    TextView text = new TextView(context);
    text.setText(action + " " + parameters);
    layout.addView(text);
    for (final boolean send : new boolean[] {true, false}) {
      Button button = new Button(context);
      button.setId(send ? android.R.id.button1 : android.R.id.button2);
      button.setText(send ? (action.equals("feed") ? "Post" : "Send") : "Cancel");
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dismiss();
          // The answer here is built locally by answer() from Request.me and Request.friends, not
          // returned by the service as in the SDK, whose dialog is a web page.
          final Bundle values = send ? answer(action, parameters) : null;
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
              // Cancel reports a plain FacebookException, where the SDK passes a
              // FacebookOperationCanceledException, so a check for that subclass never matches
              // here.
              listener.onComplete(values, values == null ? new FacebookException("Cancelled") : null);
            }
          });
        }
      });
      layout.addView(button);
    }
    setContentView(layout);
  }

  /** Sends the dialog's request: a feed post answers its post_id, an app request each friend it went to, as to[0], to[1], ... */
  private static Bundle answer(String action, Bundle parameters) {
    Log.i("Facebook", action + " " + parameters);
    Bundle values = new Bundle();
    if (action.equals("feed")) {
      values.putString("post_id", Request.me.getId() + "_1");
    } else {
      for (int i = 0; i < Request.friends.size(); i++) values.putString("to[" + i + "]", Request.friends.get(i).getId());
    }
    return values;
  }

  public static class Builder {
    private final Context context;
    private final String action;
    private final Bundle parameters;
    private OnCompleteListener listener;

    Builder(Context context, String action, Bundle parameters) {
      this.context = context;
      this.action = action;
      this.parameters = parameters;
    }

    public Builder setOnCompleteListener(OnCompleteListener listener) {
      this.listener = listener;
      return this;
    }

    public WebDialog build() {
      return new WebDialog(context, action, parameters, listener);
    }
  }

  public static class FeedDialogBuilder extends Builder {
    public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
      // The session is ignored here, unlike the SDK, which takes the access token from it.
      super(context, "feed", parameters);
    }
  }

  public static class RequestsDialogBuilder extends Builder {
    public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
      super(context, "apprequests", parameters);
    }
  }
}
