// Stand-in for the host platform's start of a plug-in: reads the settings and the context file,
// creates and initialises the handler, then attaches it to the stand-in stack and listens.
package com.caltarex.mux;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class Launcher
{
  /** args: the properties file, the context XML file. */
  public static void main(String[] args) throws Exception
  {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(args[0]))
    {
      props.load(in);
    }
    props.setProperty("mailAgent.pxlet", new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
    Tracer.setLevel(Integer.parseInt(props.getProperty("stack.traceLevel", "4")));
    String instance = props.getProperty("stack.instance", "stack");

    MuxHandler handler = (MuxHandler) Class.forName(props.getProperty("stack.handler", "com.caltarex.mail.agent.MailAgent"))
        .getConstructor(int.class, String.class, String.class, MuxContext.class)
        .newInstance(1, "MailAgent", instance, new MuxContext());
    try
    {
      handler.init(new Config(props));
    }
    catch (ConfigException e)
    {
      System.err.println(e.getMessage());
      System.exit(1);
    }
    MuxConnection conn = new MuxConnection(handler, 266, instance);
    if (!conn.open())
    {
      System.err.println("The handler does not attach to stack " + instance);
      System.exit(1);
    }
    int port = conn.listen(props.getProperty("stack.listenAddress", "127.0.0.1"), Integer.parseInt(props.getProperty("stack.listenPort", "2525")));
    System.err.println("Listening on port " + port);
    Thread.currentThread().join();
  }
}
