// Stand-in for the PlayHaven ad service's old PHPurchase (how a purchase ended); see README, stubs/.
package com.playhaven.src.publishersdk.content;

public class PHPurchase {
  public enum Resolution { Buy, Cancel, Error }
}
