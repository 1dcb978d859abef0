// Stand-in for the Expo modules host, which can't be had here: only the members this project calls.
package expo.modules.kotlin

import android.content.Context
import android.content.pm.PackageManager

import expo.modules.interfaces.permissions.Permissions

/** What the host hands a module: the Android context and the permission state. */
class AppContext(val reactContext: Context?) {
  val permissions: Permissions?
    get() = reactContext?.let { context ->
      object : Permissions {
        override fun hasGrantedPermissions(vararg permissions: String) =
          permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
      }
    }
}

/** Holds what an async function resolves with. */
class Promise {
  var value: Any? = null
    private set

  fun resolve(value: Any?) {
    this.value = value
  }
}

/** The host's queues. Here every function runs on the caller's thread: the main one under Robolectric. */
enum class Queues { MAIN, DEFAULT }
