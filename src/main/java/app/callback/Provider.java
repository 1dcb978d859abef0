package app.callback;

/**
 * Callers pass a Supplier; when and whether it runs is up to the implementation.
 */
public interface Provider {
    Object provide(Supplier block);

    /** A no-arg callback returning a value. */
    public interface Supplier {

        Object get();
    }
}
