package selbetix;

import java.util.AbstractList;
import java.util.List;

/**
 * A list over the engine's headers; the components hand it out read-only, which AbstractList's
 * refusing add, set and remove give.
 */
public class HeaderList extends AbstractList<Header> {
  private final List<String[]> headers;

  HeaderList(List<String[]> headers, boolean readOnly) {
    this.headers = headers;
  }

  public Header get(int index) {
    return new Header(headers.get(index));
  }

  public int size() {
    return headers.size();
  }
}
