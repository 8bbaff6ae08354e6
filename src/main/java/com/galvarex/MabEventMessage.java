package com.galvarex;

/**
 * Message handed to each listener of an event in turn; a listener that handles it absorbs it so
 * the later listeners and the default action leave it alone.
 */
public class MabEventMessage<T> {
  private boolean absorbed = false;

  public boolean wasAbsorbed() {
    return absorbed;
  }

  public void absorbMessage() {
    absorbed = true;
  }
}
