/*
 * Checks Key equality and naming, the three Preconditions checks and the exception each throws,
 * and that SingleCheckProvider calls its delegate once even when the delegate returns null.
 */
package app.inject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

import javax.inject.Provider

class InjectTest {
  private annotation class Named

  @Test
  fun keysCompareByQualifierAndType() {
    assertEquals(Key.ofType(String::class.java), Key.ofType(String::class.java))
    assertEquals(Key.ofType(String::class.java).hashCode(), Key.ofType(String::class.java).hashCode())
    // A qualifier annotation makes the key differ from the bare type's key, and its toString puts
    // @ and the annotation's class name first.
    assertNotEquals(Key.ofType(String::class.java), Key.of(Named::class.java, String::class.java))
    assertEquals("java.lang.String", Key.ofType(String::class.java).toString())
    assertEquals("@${Named::class.java.name} java.lang.String", Key.of(Named::class.java, String::class.java).toString())
  }

  @Test
  fun preconditionsThrowTheirOwnKinds() {
    val value = Any()
    // checkNotNull returns the same object it was given.
    assertSame(value, Preconditions.checkNotNull(value, "value"))
    assertEquals("value", assertThrows(NullPointerException::class.java) { Preconditions.checkNotNull(null, "value") }.message)
    assertEquals("state", assertThrows(IllegalStateException::class.java) { Preconditions.checkState(false, "state") }.message)
    assertEquals("arg", assertThrows(IllegalArgumentException::class.java) { Preconditions.checkArgument(false, "arg") }.message)
    Preconditions.checkState(true, "state")
    Preconditions.checkArgument(true, "arg")
  }

  @Test
  fun singleCheckProviderComputesOnceEvenForNull() {
    var calls = 0
    // The delegate counts its calls and returns null; the test expects null from both gets and
    // only one call in all.
    val provider = SingleCheckProvider(Provider<String?> { calls++; null })
    assertNull(provider.get())
    assertNull(provider.get())
    assertEquals(1, calls)
  }
}
