// Stand-in for the host platform's client licence manager. No licence server is reachable here:
// every check is refused.
package alcatel.tess.hometop.gateways.proxylet.service.client;

import com.caltarex.licensemgr.interfaces.NoValidLicenseException;

public class PxletClientLicenseMgr
{
  public static void maySendRequest(String componentId) throws NoValidLicenseException
  {
    throw new NoValidLicenseException("No valid license for component " + componentId);
  }

  /** Counts a request against the licence; only reached after maySendRequest has passed. */
  public static void sendRequest(String componentId)
  {
  }
}
