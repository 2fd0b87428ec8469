/*
 * Checks that the install-referrer broadcast receiver sends a conversion request only for matching
 * referrers, by pointing its shared singleton at a local one-shot server. Each test broadcasts an
 * intent, captures the first HTTP request line the server receives, and then reads back the stored
 * subid.
 */
package com.BriveNor.Plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

  // Stands in for the ad network's conversion server.
  ServerSocket server;

  @Before
  public void pointAtLoopback() throws IOException {
    // Port 0 picks a free port, and binding to loopback keeps the server local.
    server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    // accept() fails after ten seconds instead of hanging if no request arrives.
    server.setSoTimeout(10000);
    InstallReferrerReceiver.instance().KimiaUrl =
        "http://localhost:" + server.getLocalPort() + "/pixel.jpg?kp=";
  }

  @After
  public void close() throws IOException {
    server.close();
  }

  void broadcast(String referrer) {
    Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
    if (referrer != null) intent.putExtra("referrer", referrer);
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
    // Runs the queued receiver on the main looper before the test continues.
    shadowOf(Looper.getMainLooper()).idle();
  }

  String nextRequestLine() throws IOException {
    try (Socket socket = server.accept()) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      String line = reader.readLine();
      socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
      // The receiver must close its connection once it has the response code.
      socket.setSoTimeout(5000);
      // Drains the socket until the client closes it; a connection left open fails the test with a
      // timeout.
      while (reader.readLine() != null) {}
      return line;
    }
  }

  @Test
  public void kimiaReferrerReportsKpAndKeepsSubid() throws IOException {
    broadcast("utm_source=kimia&kp=1 2&subid=x");
    // The space in "1 2" reaches the server encoded as "+".
    assertEquals("GET /pixel.jpg?kp=1+2 HTTP/1.1", nextRequestLine());
    assertEquals("x", InstallReferrerReceiver.instance().GetSubid());
  }

  @Test
  public void otherReferrersSendNothingAndKeepSubid() throws IOException {
    broadcast("utm_source=other&kp=1&subid=x");
    broadcast("utm_source=kimia");
    broadcast(null);
    broadcast("utm_source=kimia&kp=2&sub=y");
    // The server answers connections in order, so seeing kp=2 first shows that the three earlier
    // broadcasts sent no request.
    assertEquals("GET /pixel.jpg?kp=2 HTTP/1.1", nextRequestLine());
    assertEquals("", InstallReferrerReceiver.instance().GetSubid());
  }
}
