package app.inject;

/**
 * A source of a bound value; ValueHolder is the one that holds a fixed value.
 */
public interface BindingSource {
}
