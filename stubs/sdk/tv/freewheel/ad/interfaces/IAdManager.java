// Stand-in for the FreeWheel ad service's IAdManager (server settings, new ad contexts); see README, stubs/.
package tv.freewheel.ad.interfaces;

public interface IAdManager {
  void setServer(String url);
  void setNetwork(int networkId);
  IAdContext newContext();
}
