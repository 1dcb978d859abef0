package G7;

/**
 * An exported module, registered under its name.
 */
public interface Module {

  String getName();
}
