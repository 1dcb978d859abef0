package G7;

import app.registry.ModuleRegistry;

/**
 * Told when a ModuleRegistry is attached and detached.
 */
public interface LifecycleObserver {

  void onAttached(ModuleRegistry registry);

  void onDetached();
}
