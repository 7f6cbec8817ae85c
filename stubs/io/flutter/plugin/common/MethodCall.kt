// Stand-in for the Flutter engine (no registry here serves it): only the members that the app calls.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    // 从Map参数中按key读取
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
