package app.registry;

import G7.LifecycleObserver;
import G7.Module;
import G7.ModuleProvider;

import T7.Host;

import e.Sink;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRegistry {

  private final Map<Class<?>, ModuleProvider> providersByType;
  private final Map<String, Module> modulesByName;
  private final List<WeakReference<LifecycleObserver>> weakListeners;

  private volatile boolean started = false;

  private WeakReference<Host> host = new WeakReference<Host>(null);

  public ModuleRegistry(final Collection<ModuleProvider> providers, final Collection<Module> modules) {
    providersByType = new HashMap<>();
    modulesByName = new HashMap<>();
    weakListeners = new ArrayList<>();

    for (final ModuleProvider provider : providers)
      register(provider);

    for (final Module module : modules) {
      Sink.accept(module);
      registerModule(module);
    }
  }

  /**
   * Marks the module registry as started, indicating that it can safely accept and dispatch events.
   */
  public synchronized void start() {
    // Repeat calls do nothing; synchronized so two callers cannot both notify.
    if (started)
      return;

    notifyAttached();
    // Set only after notifyAttached returns, so if a callback throws, start can be called again.
    started = true;
  }

  /**
   * Returns the provider registered for the requested type, if any
   */
  @SuppressWarnings("unchecked")
  public Object getListener(final Class type) {
    // Returns the provider that declared this type, not an instance of it, or null if none did.
    return providersByType.get(type);
  }

  /**
   * Notifies every registered provider and live listener that the registry is attached
   */
  public void notifyAttached() {
    // A provider registered for several types appears once per type here, so it is notified once
    // for each of them.
    final List<Object> lifeCycleListeners = new ArrayList<>(providersByType.values());

    for (final WeakReference<LifecycleObserver> listener : weakListeners) {
      // Observers already garbage-collected are skipped. Their cleared references are not removed
      // from the list.
      final LifecycleObserver listenerInstance = listener.get();
      if (listenerInstance != null)
        lifeCycleListeners.add(listenerInstance);
    }

    // Every registered ModuleProvider must also be a LifecycleObserver, or this cast throws
    // ClassCastException.
    for (final Object listener : lifeCycleListeners) 
      ((LifecycleObserver) listener).onAttached(this);
  }

  
  public void notifyDetached() {
    final List<Object> lifeCycleListeners = new ArrayList<>(providersByType.values());

    for (final WeakReference<LifecycleObserver> listener : weakListeners) {
      final LifecycleObserver listenerInstance = listener.get();
      if (listenerInstance != null)
        lifeCycleListeners.add(listenerInstance);
    }

    for (final Object listener : lifeCycleListeners) 
      ((LifecycleObserver) listener).onDetached();
  }

    /**
     * Takes all singletons from the provider and stores them, indexed by type
     *
     * @param provider The provider to add singletons from.
     */
    public void register(final ModuleProvider provider) {
        final List<Class<?>> singletonTypes = provider.getSingletonTypes();

        for (final Class<?> singletonType : singletonTypes) {
            // A later provider replaces an earlier one for the same type.
            providersByType.put(singletonType, provider);
        }
    }

    /**
     * Stores the exported {@link Module} by its name
     */
    public void registerModule(final Module module) {
        final String moduleName = module.getName();

        // A module with the same name replaces the earlier one.
        modulesByName.put(moduleName, module);
    }

    public void setHost(final Host host) {
        // Held weakly, so the registry does not keep the host alive.
        this.host = new WeakReference<Host>(host);
    }
}
