package G7;

import java.util.List;

/**
 * Provides the singletons of the listed types. A provider is not itself a LifecycleObserver.
 */
public interface ModuleProvider {

  List<Class<?>> getSingletonTypes();
}
