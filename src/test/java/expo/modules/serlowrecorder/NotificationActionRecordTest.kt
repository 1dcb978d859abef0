/*
 * Checks which fields of NotificationActionRecord carry @Field and @Required, and that filling one
 * field by reflection leaves the others at their defaults.
 */
package expo.modules.serlowrecorder

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Required
import expo.modules.notifications.notifications.categories.NotificationActionRecord

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NotificationActionRecordTest {
  @Test
  fun hostFillsTheFieldsAndOmittedOnesKeepTheirDefaults() {
    val record = NotificationActionRecord()
    // As the host does: each @Field by name, @Required ones always.
    val fields = record.javaClass.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }
    assertEquals(
      mapOf("identifier" to true, "buttonTitle" to true, "textInput" to false, "options" to false),
      fields.associate { it.name to it.isAnnotationPresent(Required::class.java) }
    )
    // The field is made accessible first, since set on a non-public field would otherwise throw.
    fields.first { it.name == "identifier" }.apply { isAccessible = true }.set(record, "stop")

    assertEquals("stop", record.identifier)
    // buttonTitle is required but, left unfilled, keeps its default.
    assertEquals("", record.buttonTitle)
    assertNull(record.textInput)
    assertEquals(true, record.options.opensAppToForeground)
  }
}
