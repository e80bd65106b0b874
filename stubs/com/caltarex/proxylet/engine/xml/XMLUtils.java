// Stand-in for the host platform's proxylet engine: DOM helpers for the context parsers, a
// registry of named instances, and the entity resolver / error handler of their parser.
package com.caltarex.proxylet.engine.xml;

import com.caltarex.proxylet.engine.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLUtils implements EntityResolver, ErrorHandler
{
  private final HashMap<String, Object> _instances = new HashMap<String, Object>();

  /**
   * A namespace-unaware, non-validating builder: a DOCTYPE's DTD is still fetched through the
   * entity resolver, and a document without one parses too.
   */
  public DocumentBuilder getDocumentBuilder()
  {
    try
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
    catch (ParserConfigurationException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The child elements of e, in document order. */
  public ArrayList<Element> getChildElements(Element e)
  {
    ArrayList<Element> list = new ArrayList<Element>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE)
        list.add((Element) n);
    }
    return list;
  }

  /** The element's text, trimmed; an empty text of a required element throws with message. */
  public String getString(Element e, boolean required, String message) throws XMLConfigException
  {
    String s = e.getTextContent().trim();
    if (required && s.length() == 0)
      throw new XMLConfigException(message);
    return s;
  }

  public Object getInstance(String name)
  {
    return _instances.get(name);
  }

  public void registerInstance(String name, Object o)
  {
    _instances.put(name, o);
  }

  public void clearInstances()
  {
    _instances.clear();
  }

  /** A new instance of the class whose name is the element's text, which must be of the type. */
  public Object parseListener(Element e, Class<?> type, Context context) throws XMLConfigException
  {
    String className = getString(e, true, "Missing listener class in element " + e.getTagName() + " for context: " + context.getId());
    Object o;
    try
    {
      o = Class.forName(className).getDeclaredConstructor().newInstance();
    }
    catch (Throwable t)
    {
      throw new XMLConfigException("Exception while loading class: " + className + " : " + t);
    }
    if (!type.isInstance(o))
      throw new XMLConfigException("Exception while loading class: " + className + " : not an instance of " + type.getName());
    if (context.isDebugEnabled())
      context.debug("Loaded " + e.getTagName() + " " + className);
    return o;
  }

  /** No entity of its own: the parser reads the system id. */
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
  {
    return null;
  }

  public void warning(SAXParseException e)
  {
  }

  public void error(SAXParseException e) throws SAXException
  {
    throw e;
  }

  public void fatalError(SAXParseException e) throws SAXException
  {
    throw e;
  }
}
