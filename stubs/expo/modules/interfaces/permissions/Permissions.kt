// Stand-in for the Expo modules host, which can't be had here: only the members this project calls.
package expo.modules.interfaces.permissions

import expo.modules.kotlin.Promise

interface Permissions {
  fun hasGrantedPermissions(vararg permissions: String): Boolean

  companion object {
    /** Resolves with the permissions' current state. */
    fun getPermissionsWithPermissionsManager(manager: Permissions?, promise: Promise, vararg permissions: String) {
      val granted = checkNotNull(manager) { "No permissions manager." }.hasGrantedPermissions(*permissions)
      promise.resolve(
        mapOf("status" to if (granted) "granted" else "denied", "granted" to granted, "expires" to "never")
      )
    }

    /** The stand-in shows no dialog: it answers with the state the user already left. */
    fun askForPermissionsWithPermissionsManager(manager: Permissions?, promise: Promise, vararg permissions: String) =
      getPermissionsWithPermissionsManager(manager, promise, *permissions)
  }
}
