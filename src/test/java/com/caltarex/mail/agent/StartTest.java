package com.caltarex.mail.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/** Job 1: the start loads the sample settings and context, initialises the proxylets, meets the licence check. */
public class StartTest
{
  @Test
  public void startStopsAtTheLicenceCheck() throws Exception
  {
    Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "com.caltarex.mux.Launcher",
        "conf/mailAgent.properties", "conf/mailContext.xml").redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(1, p.waitFor(), out);
    int init = out.indexOf("SmtpReplaceDomain:readProperties:domain=example.org");
    int refused = out.indexOf("Cannot create Container:" + "alcatel.tess.hometop.gateways.utils.ConfigException: No valid licence");
    assertTrue(init >= 0 && out.indexOf("Initialization done") > init && refused > init, out);
  }
}
