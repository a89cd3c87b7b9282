/*
 * Serves one tunnelled connection: accepts a single client on a loopback port, reads either a
 * SOCKS5 greeting with username and password or an HTTP CONNECT head, records the credentials or
 * the head in seen, connects to the requested host and port, and copies bytes both ways until each
 * side ends.
 */
package selbetix;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A one-connection HTTP CONNECT proxy or SOCKS5 firewall on this machine, for the tests; seen records what it was asked. */
class Relay extends Thread {
  /**
   * Port 0 picks a free port that tests read from listener; backlog 1 fits the single accept.
   */
  final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
  final boolean socks;
  final List<String> seen = new ArrayList<>();

  Relay(boolean socks) throws Exception {
    this.socks = socks;
    setDaemon(true);
    start();
  }

  @Override
  public void run() {
    try (Socket client = listener.accept()) {
      DataInputStream in = new DataInputStream(client.getInputStream());
      OutputStream out = client.getOutputStream();
      String host;
      int port;
      if (socks) {
        in.readFully(new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0]);
        out.write(new byte[] {5, 2});
        in.readUnsignedByte();
        // Stored as user:password from the two length-prefixed fields, which WsclientHttpTest
        // compares with bob:pw2.
        seen.add(new String(in.readNBytes(in.readUnsignedByte())) + ":" + new String(in.readNBytes(in.readUnsignedByte())));
        out.write(new byte[] {1, 0});
        in.readFully(new byte[4]);
        host = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.ISO_8859_1);
        port = in.readUnsignedShort();
        out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
      } else {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
        seen.add(head.toString());
        // The second word of the request line is the CONNECT target, split into host and port.
        String[] target = head.toString().split(" ")[1].split(":");
        host = target[0];
        port = Integer.parseInt(target[1]);
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      }
      // A second thread copies server to client while this one copies client to server;
      // shutdownOutput after each copy passes end of stream across, and join waits for both
      // directions.
      try (Socket server = new Socket(host, port)) {
        Thread back = new Thread(() -> pipe(server, client));
        back.start();
        pipe(client, server);
        back.join();
      }
    } catch (Exception e) {
      // Failures go into seen as well, so a test reading seen finds the exception text.
      seen.add(e.toString());
    }
  }

  private static void pipe(Socket from, Socket to) {
    try {
      InputStream in = from.getInputStream();
      in.transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (Exception e) {
      // One side closed.
    }
  }
}
