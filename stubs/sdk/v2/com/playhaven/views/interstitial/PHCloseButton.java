// Stand-in for the PlayHaven ad service's PHCloseButton (the ad's close button states); see README, stubs/.
package v2.com.playhaven.views.interstitial;

public class PHCloseButton {
  public enum CloseButtonState { Down, Up }
}
