// Stand-in for the Flutter engine (no registry here serves it): only the members that the app calls.
// Messages are MethodCall objects instead of encoded bytes; the Dart side is played by send().
package io.flutter.plugin.common

/**
 * 按通道名保存处理器，调用只会到达以该名称注册的处理器
 */
class BinaryMessenger {
    private val handlers: MutableMap<String, MethodChannel.MethodCallHandler> = mutableMapOf()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    // 与Flutter相同：没有处理器时回复notImplemented，处理器抛出的异常作为error回复
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            result.error("error", e.toString(), null)
        }
    }
}
