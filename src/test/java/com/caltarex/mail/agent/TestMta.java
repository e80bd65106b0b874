package com.caltarex.mail.agent;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

/**
 * A small scripted MTA for the tests, on loopback: answers each command line and records the lines
 * and the messages it receives. After a 220 to STARTTLS it echoes the raw bytes it gets.
 */
public class TestMta implements Closeable
{
  public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
  public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
  public final ByteArrayOutputStream raw = new ByteArrayOutputStream();
  /** Reply by command (first four letters, upper case); the defaults are set below. */
  public final Map<String, String> replies = Collections.synchronizedMap(new HashMap<String, String>());
  public volatile String greeting = "220 mta.test ESMTP";
  private final ServerSocket _server;

  public TestMta(int port) throws IOException
  {
    _server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    replies.put("EHLO", "250-mta.test\r\n250-SIZE 100000\r\n250 ENHANCEDSTATUSCODES");
    replies.put("HELO", "250 mta.test");
    replies.put("MAIL", "250 2.1.0 Ok");
    replies.put("RCPT", "250 2.1.5 Ok");
    replies.put("RSET", "250 Ok");
    replies.put("NOOP", "250 Ok");
    replies.put("VRFY", "252 Cannot verify");
    replies.put("QUIT", "221 Bye");
    replies.put("STAR", "220 Ready to start TLS");
    replies.put("AUTH", "334 VXNlcm5hbWU6");
    Thread t = new Thread(this::acceptLoop, "test-mta");
    t.setDaemon(true);
    t.start();
  }

  public int getPort()
  {
    return _server.getLocalPort();
  }

  private void acceptLoop()
  {
    try
    {
      while (true)
      {
        Socket s = _server.accept();
        Thread t = new Thread(() -> serve(s), "test-mta-session");
        t.setDaemon(true);
        t.start();
      }
    }
    catch (IOException e)
    {
    }
  }

  private void serve(Socket s)
  {
    try (Socket sock = s)
    {
      InputStream in = sock.getInputStream();
      OutputStream out = sock.getOutputStream();
      reply(out, greeting);
      int authLines = 0;
      String line;
      while ((line = SmtpTestClient.readLine(in)) != null)
      {
        lines.add(line);
        String cmd = line.length() < 4 ? line : line.substring(0, 4).toUpperCase();
        if (authLines > 0)
        {
          reply(out, --authLines > 0 ? "334 UGFzc3dvcmQ6" : "235 2.7.0 Authentication successful");
        }
        else if (cmd.equals("DATA"))
        {
          reply(out, "354 End data with <CR><LF>.<CR><LF>");
          messages.add(readMessage(in));
          reply(out, "250 2.0.0 Ok: queued");
        }
        else
        {
          String r = replies.getOrDefault(cmd, "500 5.5.2 Error: command not recognized");
          reply(out, r);
          if (cmd.equals("QUIT"))
            return;
          if (cmd.equals("AUTH"))
            authLines = 2;
          if (cmd.equals("STAR") && r.startsWith("220"))
          {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
            {
              raw.write(buf, 0, n);
              out.write(buf, 0, n);
            }
            return;
          }
        }
      }
    }
    catch (IOException e)
    {
    }
  }

  private static void reply(OutputStream out, String r) throws IOException
  {
    out.write((r + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }

  /** The message as received, up to the CRLF.CRLF that ends it (left out). */
  private static String readMessage(InputStream in) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c, last = -1;
    while ((c = in.read()) != -1)
    {
      last = (last << 8) | c;
      b.write(c);
      if (last == 0x0a2e0d0a || b.size() == 3 && last == 0x2e0d0a)
        break;
    }
    String s = b.toString(StandardCharsets.ISO_8859_1);
    return s.length() >= 5 ? s.substring(0, s.length() - 5) : "";
  }

  public void close() throws IOException
  {
    _server.close();
  }
}
