package com.caltarex.mail.agent;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** An SMTP client for the tests: sends lines and reads whole replies, multi-line ones included. */
public class SmtpTestClient implements Closeable
{
  private final Socket _socket;
  private final InputStream _in;
  private final OutputStream _out;

  public SmtpTestClient(int port) throws IOException
  {
    _socket = new Socket("127.0.0.1", port);
    _socket.setSoTimeout(5000);
    _in = _socket.getInputStream();
    _out = _socket.getOutputStream();
  }

  public void send(String text) throws IOException
  {
    sendRaw((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
  }

  public void sendRaw(byte[] data) throws IOException
  {
    _out.write(data);
    _out.flush();
  }

  /** The next reply, its lines joined by CRLF; null when the connection is closed. */
  public String reply() throws IOException
  {
    StringBuilder r = new StringBuilder();
    while (true)
    {
      String line = readLine(_in);
      if (line == null)
        return r.length() == 0 ? null : r.toString();
      r.append(r.length() == 0 ? "" : "\r\n").append(line);
      if (line.length() < 4 || line.charAt(3) != '-')
        return r.toString();
    }
  }

  public String cmd(String line) throws IOException
  {
    send(line);
    return reply();
  }

  /** Reads n bytes as they come. */
  public byte[] readRaw(int n) throws IOException
  {
    return _in.readNBytes(n);
  }

  /** True when the peer closes the connection within the timeout, with no more data. */
  public boolean isClosedByPeer() throws IOException
  {
    try
    {
      return _in.read() == -1;
    }
    catch (SocketTimeoutException e)
    {
      return false;
    }
    catch (IOException e)
    {
      return true;
    }
  }

  /** A line without its CRLF, or null at the end of the stream. */
  static String readLine(InputStream in) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1)
    {
      if (c == '\n')
      {
        String s = b.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
      }
      b.write(c);
    }
    return null;
  }

  public void close() throws IOException
  {
    _socket.close();
  }
}
