/*
 * Holds one fixed value as a binding source.
 */
package app.inject;

public final class ValueHolder implements BindingSource {
  
  public final Object value;
  
  public ValueHolder(Object value) {
    this.value = value;
  }
}
