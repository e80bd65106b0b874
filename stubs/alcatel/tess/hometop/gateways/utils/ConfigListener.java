// Stand-in for the host platform's configuration listener.
package alcatel.tess.hometop.gateways.utils;

public interface ConfigListener
{
  void propertyChanged(Config config, String[] names) throws ConfigException;
}
