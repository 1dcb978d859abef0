package app.inject;

import javax.inject.Provider;

/**
 * Computes the delegate's value once and caches it.
 *
 * @param <T> binding
 */
public class SingleCheckProvider<T> implements Provider<T> {
  
  /**
   * A private sentinel, so a delegate that returns null has null cached rather than being called
   * again.
   */
  private static final Object UNINITIALIZED = new Object();

  /**
   * Volatile, so the unsynchronized first read sees a fully published value.
   */
  private volatile Object instance = UNINITIALIZED;

  private volatile Provider<T> delegate;

  public SingleCheckProvider(final Provider<T> delegate) {
    this.delegate = delegate;
  }
  
  
  @Override
  public T get() {
    // Double-checked locking; the delegate is dropped once the value is cached.
    Object singleton = instance;

    if (singleton == UNINITIALIZED) {
      synchronized (this) {
        singleton = instance;
        if (singleton == UNINITIALIZED) {
          instance = singleton = delegate.get();
          delegate = null;
        }
      }
    }

    @SuppressWarnings("unchecked")
    final T t = (T) singleton;

    return t;
  }
}
