/*
 * Looks up instances and javax.inject providers, either by class or by a Key.
 */
package app.inject;

import javax.inject.Provider;

public interface Registry {

  Object getInstance(Class<?> type);

  @SuppressWarnings("unchecked")
  <T> Provider<T> getProvider(Class<T> type);

  @SuppressWarnings("unchecked")
  <T> Provider<T> getProviderForKey(final Key key);

  Object getInstanceForKey(final Key key);
}
