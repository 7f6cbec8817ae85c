/*
 * Launches the app's launcher activity under Robolectric and plays the Dart caller of the SMB
 * channel. init resolves the class named by the launch intent, then builds and sets up that
 * activity; messenger reads the binary messenger from the activity's Flutter engine on each use.
 * send dispatches a MethodCall with a fresh Reply for the handler to fill. await idles the main
 * looper until that Reply has an outcome, and call chains the two and returns only the value.
 */
package com.bit.world.file.management.app

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * 像应用一样从启动器Intent启动Activity，并扮演Dart端：在主线程上通过SMB通道发送调用
 */
class DartSide {
    val activity: Activity
    /**
     * The cast fails unless the launched activity is a FlutterActivity, and the engine exists only
     * after its onCreate has run.
     */
    private val messenger get() = (activity as FlutterActivity).flutterEngine!!.dartExecutor.binaryMessenger

    init {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        activity = Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    // 一次调用的回复：success的值、error或notImplemented
    class Reply : MethodChannel.Result {
        @Volatile var outcome = ""
        var value: Any? = null

        override fun success(result: Any?) { value = result; outcome = "success" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "$errorCode: $errorMessage"; outcome = "error" }
        override fun notImplemented() { outcome = "notImplemented" }
    }

    // 不等待回复地发送（如Dart中不await）
    fun send(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        messenger.send(CHANNEL, MethodCall(method, arguments), reply)
        return reply
    }

    // 空转主线程Looper（AsyncTask在此执行onPostExecute），直到回复到达；Robolectric的时钟不走，故按次数限时约两分钟
    fun await(reply: Reply): Reply {
        for (i in 0..60_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply.outcome.isNotEmpty()) return reply
            Thread.sleep(2)
        }
        error("no reply")
    }

    /**
     * Only the value comes back, so an error yields its "code: message" string and notImplemented
     * yields null; use await(send(...)) to see the outcome.
     */
    fun call(method: String, arguments: Any? = null): Any? = await(send(method, arguments)).value

    companion object {
        const val CHANNEL = "com.bit.world.management.app/smb"
    }
}
