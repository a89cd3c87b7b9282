package selbetix;

/**
 * One HTTP header: its field and value.
 */
public class Header {
  private final String[] header;

  Header(String[] header) {
    this.header = header;
  }

  public String getField() {
    return header[0];
  }

  public String getValue() {
    return header[1];
  }
}
