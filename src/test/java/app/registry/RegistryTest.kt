/*
 * Checks that ModuleRegistry finds a provider by any type it declares, tells observing providers
 * of attach and detach, and refuses null modules and non-observing providers. It also checks that
 * PackageVersions matches whole names only.
 */
package app.registry

import G7.LifecycleObserver
import G7.Module
import G7.ModuleProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class RegistryTest {
  /**
   * Both provider and observer, so the registry can tell it of attach and detach; it declares two
   * types.
   */
  private class Observing : ModuleProvider, LifecycleObserver {
    val calls = ArrayList<String>()

    override fun getSingletonTypes(): List<Class<*>> = listOf(String::class.java, Int::class.java)

    override fun onAttached(registry: ModuleRegistry) {
      calls += "attached"
    }

    override fun onDetached() {
      calls += "detached"
    }
  }

  private class Named(private val name: String) : Module {
    override fun getName() = name
  }

  @Test
  fun providersAreFoundByTypeAndToldOnceOnStartAndOnDetach() {
    val provider = Observing()
    val registry = ModuleRegistry(listOf(provider), listOf(Named("recorder")))

    assertSame(provider, registry.getListener(Int::class.java))
    assertNull(registry.getListener(Long::class.java))
    registry.start()
    // The second start adds nothing: both entries expected below come from the first.
    registry.start()
    // Once per type that the provider declared.
    assertEquals(listOf("attached", "attached"), provider.calls)
    registry.notifyDetached()
    // Detach is told once per declared type as well.
    assertEquals(listOf("attached", "attached", "detached", "detached"), provider.calls)
  }

  @Test
  fun refusesNullModulesAndProvidersThatDoNotObserve() {
    assertThrows(NullPointerException::class.java) { ModuleRegistry(emptyList(), listOf<Module?>(null)) }
    val plain = object : ModuleProvider {
      override fun getSingletonTypes(): List<Class<*>> = listOf(String::class.java)
    }
    // Construction succeeds; the ClassCastException comes only at start.
    assertThrows(ClassCastException::class.java) { ModuleRegistry(listOf(plain), emptyList()).start() }
  }

  @Test
  fun packageVersionsAreLookedUpByExactName() {
    assertEquals(10, PackageVersions.INSTANCE.versionOf("expo.modules.updates.UpdatesPackage"))
    // The package part of a listed name is not matched, and null gives 0 too.
    assertEquals(0, PackageVersions.INSTANCE.versionOf("expo.modules.updates"))
    assertEquals(0, PackageVersions.INSTANCE.versionOf(null))
  }
}
