/*
 * Record describing one notification action: a required identifier and button title, an optional
 * text input whose placeholder is required, and an options record.
 */
package expo.modules.notifications.notifications.categories

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.records.Required

internal class NotificationActionRecord : Record {
  @Field
  @Required
  var identifier = ""

  @Field
  @Required
  var buttonTitle = ""

  /**
   * Null means the action takes no text input.
   */
  @Field
  var textInput: TextInput? = null

  @Field
  var options: Options = Options()

  internal class TextInput : Record {
    @Field
    @Required
    var placeholder: String = ""
  }

  internal class Options : Record {
    @Field
    var opensAppToForeground = true
  }
}
