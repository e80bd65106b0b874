// Stand-in for the host platform's hashtable keyed by long.
package alcatel.tess.hometop.gateways.utils;

import java.util.Enumeration;
import java.util.Hashtable;

public class LongHashtable
{
  private final Hashtable<Long, Object> _table = new Hashtable<Long, Object>();

  public Object get(long key)
  {
    return _table.get(key);
  }

  public Object put(long key, Object value)
  {
    return _table.put(key, value);
  }

  public Object remove(long key)
  {
    return _table.remove(key);
  }

  public int size()
  {
    return _table.size();
  }

  public Enumeration elements()
  {
    return _table.elements();
  }
}
