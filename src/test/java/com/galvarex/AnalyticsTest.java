/*
 * Checks the analytics providers by what they log under each service's tag. Kontagent lines are
 * parsed into their {key=value} parameters, and the data parameter is Base64-decoded back to the
 * JSON the provider built. Bango and Omniture are compared by their whole logged sequence. The
 * activity is launched first so providers that follow its lifecycle have one.
 */
package com.galvarex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The analytics providers: Kontagent, Bango and Omniture. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
  private ActivityController<MabActivity> game;
  /**
   * JUnit makes a new instance per test, so each test gets a fresh provider, initialised with
   * "purchase" as the event sent to revenue tracking.
   */
  private final KontagentAnalyticsProvider kontagent = new KontagentAnalyticsProvider();

  @Before
  public void startGame() {
    game = Game.launch();
    kontagent.Init("key-1", true, "purchase");
  }

  private static List<String> sent(String tag) {
    List<String> lines = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      lines.add(item.msg);
    }
    return lines;
  }

  /**
   * Throws IndexOutOfBoundsException when nothing was logged under the tag.
   */
  private static String last() {
    List<String> lines = sent("Kontagent");
    return lines.get(lines.size() - 1);
  }

  /** The parameters of the last line the Kontagent stand-in logged */
  private static Map<String, String> params() {
    String line = last();
    Map<String, String> params = new HashMap<String, String>();
    // Takes the text between the first '{' and the last '}', splits it on ", ", then splits each
    // entry at its first '='. A value may contain '=' but not ", ", and empty braces make
    // substring(0, -1) throw.
    for (String entry : line.substring(line.indexOf('{') + 1, line.lastIndexOf('}')).split(", ")) {
      params.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
    }
    return params;
  }

  private static String data() {
    // The basic decoder of java.util.Base64 rejects line breaks, so this fails if the data was
    // wrapped into several Base64 lines.
    return new String(Base64.getDecoder().decode(params().get("data")), UTF_8);
  }

  private static Map<String, String> map(String... pairs) {
    Map<String, String> map = new HashMap<String, String>();
    // Arguments alternate key and value; an odd count fails on the last key.
    for (int i = 0; i < pairs.length; i += 2) {
      map.put(pairs[i], pairs[i + 1]);
    }
    return map;
  }

  @Test
  public void kontagentSessionAndEvents() throws Exception {
    kontagent.StartSession();
    kontagent.Event("level_up", "world");
    kontagent.EventWithFloatArg("time", "t", 1.5f, "world");
    // A float value is stored as the string "1.5", while an int is stored as the number 5.
    assertEquals("{\"t\":\"1.5\"}", data());
    kontagent.EventWithIntArg("coins", "c", 5, "shop");
    assertEquals("{\"c\":5}", data());
    kontagent.EndSession();
    List<String> lines = sent("Kontagent");
    // Init alone logs "debug off", and Init's true argument shows as mode=test once the session
    // starts.
    assertEquals("debug off", lines.get(0));
    assertEquals("startSession key=key-1 mode=test", lines.get(1));
    assertEquals("deviceInformation {v_maj=1.0.0}", lines.get(2));
    assertEquals("customEvent level_up {st1=world}", lines.get(3));
    assertEquals("stopSession", lines.get(lines.size() - 1));
  }

  @Test
  public void categorySplitsIntoAtMostThreeLevels() {
    // Only the first three parts become st1 to st3, so d is dropped, and a plain Event adds no
    // data parameter.
    kontagent.Event("e", "a/b/c/d");
    assertEquals(map("st1", "a", "st2", "b", "st3", "c"), params());
  }

  @Test
  public void revenueGoesToRevenueTrackingOnlyFromTheIntVariant() throws Exception {
    // Trace: 99 with an empty category logs revenueTracking 99 with an empty st1 plus tu=direct,
    // while 5 with "shop" gets st1=shop and no tu.
    kontagent.EventWithIntArg("purchase", "k", 99, "");
    assertTrue(last().startsWith("revenueTracking 99 {"));
    assertEquals(map("st1", "", "tu", "direct"), params());
    kontagent.EventWithIntArg("purchase", "k", 5, "shop");
    assertTrue(last().startsWith("revenueTracking 5 {"));
    assertEquals(map("st1", "shop"), params());
    kontagent.EventWithFloatArg("purchase", "k", 1f, "");
    kontagent.EventWithStringArg("purchase", "k", "x", "");
    kontagent.EventWithJSONArg("purchase", new JSONObject(), "");
    // The three non-int variants log nothing under Kontagent, leaving "debug off" and the two
    // revenue lines. Each writes its error through MabLog.err, which logs whatever the logging
    // switch says.
    assertEquals(3, sent("Kontagent").size());
    assertEquals(3, ShadowLog.getLogsForTag("Mab").stream().filter(l -> l.msg.equals("Kontagent Revenue Event must be int value")).count());
  }

  @Test
  public void valueAndLevelAreAddedWithLevelClamped() throws Exception {
    Bundle bundle = new Bundle();
    bundle.putInt("score", 12);
    // Level 300 is clamped to 255, and the bundle's int comes through as a JSON number.
    kontagent.KontagentEventWithBundle("win", bundle, "a", 7, 300);
    assertEquals(12, new JSONObject(data()).getInt("score"));
    assertEquals("7", params().get("v"));
    assertEquals("255", params().get("l"));
    // Passing -1 for value and level leaves both parameters out.
    kontagent.KontagentEventWithJSONArg("win", new JSONObject(), "a", -1, -1);
    assertFalse(params().containsKey("v"));
    assertFalse(params().containsKey("l"));
  }

  @Test
  public void dataIsBase64OfTheJsonBuilt() throws Exception {
    // The non-ASCII character checks the UTF-8 round trip, and the length checks that the Base64
    // stays on one line.
    JSONObject json = new JSONObject().put("name", "Zoë, long enough to need more than one line of Base64").put("n", 3);
    kontagent.EventWithJSONArg("e", json, "");
    assertEquals(json.toString(), data());
    kontagent.EventWithStringArg("e", "k", "hello", "");
    assertEquals("{\"k\":\"hello\"}", data());
  }

  @Test
  public void bangoSessionFollowsActivityUntilDeinit() {
    BangoAnalyticsProvider bango = new BangoAnalyticsProvider();
    bango.Init("act-1");
    // Init logs its settings and starts the session, and one pause and resume are logged. After
    // Deinit ends the session, a further pause and resume log nothing.
    game.pause().resume();
    bango.Deinit();
    game.pause().resume();
    assertEquals(List.of("b(AppStore)", "a(GameFull)", "a(10)", "b(false)", "a(true)", "startSession act-1", "pause", "resume", "endSession"), sent("Bango"));
  }

  @Test
  public void omnitureEventsBundleEventsAndAppStates() {
    OmnitureAnalyticsProvider omniture = new OmnitureAnalyticsProvider();
    // Init logs nothing under this tag. An event without a bundle has empty parameters, and an app
    // state carries contextKey=value.
    omniture.Init("customer", "secret", "Galvarex");
    omniture.Event("start");
    Bundle bundle = new Bundle();
    bundle.putString("level", "3");
    omniture.EventWithBundle("win", bundle);
    omniture.TrackCustomAppState("menu");
    assertEquals(List.of("trackEvents start {}", "trackEvents win {level=3}", "trackAppState menu {contextKey=value}"), sent("Omniture"));
  }
}
