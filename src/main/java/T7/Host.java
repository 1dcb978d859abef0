package T7;

/**
 * The host that a ModuleRegistry belongs to.
 */
public interface Host {
}
