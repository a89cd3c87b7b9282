package selbetix;

/**
 * The about line that every component's About property reads.
 */
public class AboutPropertyEditor {
  public static String getAboutText() {
    return "selbetix WebSocket components for Android: Wsclient, Wsserver and Wsproxy.";
  }
}
