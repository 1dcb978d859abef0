package e;

/**
 * Takes each module before the registry registers it; it asks no more than a module that is not null.
 */
public final class Sink {

  private Sink() {
  }

  public static void accept(final Object module) {
    if (module == null) {
      throw new NullPointerException("module");
    }
  }
}
