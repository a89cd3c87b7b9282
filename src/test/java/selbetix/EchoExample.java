/*
 * Runs an echo round trip: a loopback Wsserver sends each text it receives back on that
 * connection, and a Wsclient sends the texts from the texts system property (hello by default) and
 * counts replies until it has one per text, then both close.
 */
package selbetix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: a Wsserver echoes each text that a Wsclient sends (-Dtexts=a,b,c). */
@RunWith(RobolectricTestRunner.class)
public class EchoExample {
  @Test
  public void echo() throws Exception {
    Wsserver server = new Wsserver(RuntimeEnvironment.getApplication());
    server.addWsserverEventListener(new Recorder() {
      @Override
      public void dataIn(WsserverDataInEvent e) {
        try {
          server.sendText(e.connectionId, new String(e.text, "UTF-8"));
        } catch (Exception x) {
          throw new RuntimeException(x);
        }
      }
    });
    server.setLocalHost("127.0.0.1");
    server.setListening(true);

    Wsclient client = new Wsclient(RuntimeEnvironment.getApplication());
    // A one-slot array lets the anonymous listener change the count.
    int[] echoes = {0};
    client.addWsclientEventListener(new Recorder() {
      @Override
      public void dataIn(WsclientDataInEvent e) {
        System.out.println("echo: " + new String(e.text, java.nio.charset.StandardCharsets.UTF_8));
        echoes[0]++;
      }
    });
    client.connect("ws://127.0.0.1:" + server.getLocalPort() + "/echo");
    String[] texts = System.getProperty("texts", "hello").split(",");
    for (String text : texts) client.sendText(text);
    // until calls doEvents on the client, which is what runs its dataIn events here.
    Recorder.until(client, () -> echoes[0] == texts.length);
    client.disconnect();
    server.shutdown();
  }
}
