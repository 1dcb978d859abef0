// Stand-in for the Expo modules host, which can't be had here: only the members this project calls.
package expo.modules.kotlin.exception

class Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost.")
}
