/*
 * Defines the calls an analytics service takes: a session start and end, and named events that
 * carry at most one int, float, string or JSON value plus an optional category.
 */
package com.galvarex;

import org.json.JSONObject;

/** An analytics service the engine reports sessions and events to. */
public interface AnalyticsProvider {
  void StartSession();

  void EndSession();

  void Event(String event_name, String optional_category);

  void EventWithIntArg(String event_name, String key, int value, String optional_category);

  void EventWithFloatArg(String event_name, String key, float value, String optional_category);

  void EventWithStringArg(String event_name, String key, String value, String optional_category);

  void EventWithJSONArg(String event_name, JSONObject json, String optional_category);
}
