// Stand-in for the host platform's configuration: string properties, typed getters, and listeners
// told of the properties that the host changes.
package alcatel.tess.hometop.gateways.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public class Config
{
  private final Properties _props = new Properties();
  private final ArrayList<Object[]> _listeners = new ArrayList<Object[]>();

  public Config(Properties props)
  {
    _props.putAll(props);
  }

  public String getString(String key) throws ConfigException
  {
    String value = _props.getProperty(key);
    if (value == null)
      throw new ConfigException("Missing property: " + key);
    return value;
  }

  public String getString(String key, String def)
  {
    return _props.getProperty(key, def);
  }

  public int getInt(String key, int def) throws ConfigException
  {
    String value = _props.getProperty(key);
    if (value == null)
      return def;
    try
    {
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      throw new ConfigException("Invalid number for property " + key + ": " + value);
    }
  }

  public boolean getBoolean(String key, boolean def)
  {
    String value = _props.getProperty(key);
    return value == null ? def : Boolean.parseBoolean(value.trim());
  }

  /** pattern is a property name, or a prefix followed by "*". */
  public synchronized void registerListener(ConfigListener listener, String pattern)
  {
    _listeners.add(new Object[] { listener, pattern });
  }

  public synchronized void unregisterListener(ConfigListener listener, String pattern)
  {
    for (int i = _listeners.size() - 1; i >= 0; i--)
    {
      Object[] l = _listeners.get(i);
      if (l[0] == listener && l[1].equals(pattern))
        _listeners.remove(i);
    }
  }

  /** The host changes a property: each listener whose pattern matches it is told. */
  public void setProperty(String key, String value) throws ConfigException
  {
    _props.setProperty(key, value);
    ArrayList<Object[]> listeners;
    synchronized (this)
    {
      listeners = new ArrayList<Object[]>(_listeners);
    }
    for (Object[] l : listeners)
    {
      String pattern = (String) l[1];
      boolean match = pattern.endsWith("*") ? key.startsWith(pattern.substring(0, pattern.length() - 1)) : key.equals(pattern);
      if (match)
        ((ConfigListener) l[0]).propertyChanged(this, new String[] { key });
    }
  }

  public static InputStream getResourceAsStream(String name)
  {
    return Config.class.getClassLoader().getResourceAsStream(name);
  }
}
