// Stand-in for the host platform's configuration error.
package alcatel.tess.hometop.gateways.utils;

public class ConfigException extends Exception
{
  public ConfigException(String message)
  {
    super(message);
  }
}
