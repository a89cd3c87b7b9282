// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

/** Licence check: no key exists here, so every runtime key is refused and no machine key is found. */
public class ar {
  public static String checkRuntimeKey(int product, Class<?> component, String key) {
    throw new RuntimeException("No valid runtime license for " + component.getSimpleName() + ".");
  }

  public static String checkMachineKey(int product, Class<?> component, int[] info) {
    return null;
  }
}
