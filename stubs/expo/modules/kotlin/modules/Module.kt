// Stand-in for the Expo modules host, which can't be had here: only the members this project calls,
// and the way the host calls a declared function by name and receives the module's events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.Queues

import java.lang.reflect.InvocationTargetException

abstract class Module {
  lateinit var appContext: AppContext

  /** The host's receiver of the module's events. */
  var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null

  private val declared by lazy { definition() }

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    check(name in declared.events) { "Event $name is not declared." }
    eventListener?.invoke(name, body)
  }

  /** Calls a declared function as JavaScript would; a function that takes a Promise returns what it resolves with. */
  fun callFunction(name: String, vararg args: Any?): Any? =
    checkNotNull(declared.functions[name]) { "No function $name in ${declared.name}." }.call(args)

  fun destroy() {
    declared.onDestroy?.invoke()
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var name = ""
    private set
  internal val events = ArrayList<String>()
  internal val functions = HashMap<String, FunctionDefinition>()
  internal var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun AsyncFunction(name: String, body: Function<Any?>) = Function(name, body)

  fun Function(name: String, body: Function<Any?>) = FunctionDefinition(body).also { functions[name] = it }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }
}

/** A declared function; a lambda of any arity, invoked with as many arguments as the caller passes. */
class FunctionDefinition(private val body: Function<Any?>) {
  fun runOnQueue(queue: Queues) = this

  internal fun call(args: Array<out Any?>): Any? {
    val promise = Promise()
    val all = if (functionType(args.size).isInstance(body)) args else arrayOf(*args, promise)
    val result = try {
      functionType(all.size).methods.first { it.name == "invoke" }.invoke(body, *all)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    return if (all.size > args.size) promise.value else result
  }

  private fun functionType(arity: Int) = Class.forName("kotlin.jvm.functions.Function$arity")
}
