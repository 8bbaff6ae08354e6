// Stand-in for the Facebook SDK's Request (graph service); see README, stubs/.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.facebook.model.GraphUser;
import java.util.ArrayList;
import java.util.List;

public class Request {
  /** The signed-in user and their friends, as the service holds them; a run or test may change them */
  public static GraphUser me = new GraphUser("100001", "Stand-in User");
  public static List<GraphUser> friends = new ArrayList<GraphUser>();
  /** Set by a run or test: the service no longer accepts the session's token */
  public static boolean tokenRejected;
  private final Session session;
  private final String path;
  private final Bundle parameters;
  private final HttpMethod method;
  private final Callback callback;

  public interface Callback {
    void onCompleted(Response response);
  }

  public interface GraphUserCallback {
    void onCompleted(GraphUser user, Response response);
  }

  public interface GraphUserListCallback {
    void onCompleted(List<GraphUser> users, Response response);
  }

  public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
    this.session = session;
    this.path = graphPath;
    this.parameters = parameters;
    this.method = httpMethod;
    this.callback = callback;
  }

  /**
   * Answers with the static me user instead of fetching the user from the service; on any error
   * the user passed on is null.
   */
  public static Request newMeRequest(Session session, final GraphUserCallback callback) {
    return new Request(session, "me", null, HttpMethod.GET, new Callback() {
      public void onCompleted(Response response) {
        callback.onCompleted(response.getError() == null ? me : null, response);
      }
    });
  }

  public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
    return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
      public void onCompleted(Response response) {
        callback.onCompleted(response.getError() == null ? new ArrayList<GraphUser>(friends) : null, response);
      }
    });
  }

  public static void executeBatchAsync(Request... requests) {
    for (Request request : requests) request.executeAsync();
  }

  /**
   * Sends nothing over the network: the posted answer depends only on whether the session is open
   * and on tokenRejected, and a rejected token also closes the session.
   */
  public void executeAsync() {
    Log.i("Facebook", method + " " + path + " " + parameters + " token " + (session == null ? null : session.getAccessToken()));
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        String error = session == null || !session.isOpened() ? "No open session" : tokenRejected ? "Invalid access token" : null;
        if (tokenRejected && session != null) session.closeAndClearTokenInformation();
        callback.onCompleted(new Response(error == null ? null : new FacebookRequestError(error)));
      }
    });
  }
}
