/*
 * Bridges a Flutter MethodChannel to SmbClient. Each incoming method name is sent to a private
 * handler that checks its arguments and replies through result.success, and this includes
 * validation errors, which come back in several shapes. login stores the shared smbClient field.
 * getShareList, saveFile, stopSaveFile and getSaveFileProgress all dereference that field with !!,
 * so a login call must reach SmbClient.getInstance before any of them. Network work runs in
 * AsyncTask background threads and replies in onPostExecute, while stopSaveFile and
 * getSaveFileProgress call the client directly on the calling thread.
 */
package com.bit.world.file.management.app.smb

import android.os.AsyncTask
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SmbPlugin {
    private val TAG: String = "SmbPlugin"
    /**
     * Assigned only in loginTodo, after every argument check has passed. It stays null until then,
     * and is replaced by each later login that gets past validation.
     */
    var smbClient: SmbClient? = null

    /**
     * Keys that the Dart caller must use in its argument map. The same targetFilePath value
     * identifies one copy across saveFile, getSaveFileProgress and stopSaveFile.
     */
    val HOST = "host"
    val USER_NAME = "userName"
    val USER_PASSWORD = "userPassword"
    val FIND_FOLDER_PATH = "findFolderPath"
    val SOURCE_FILE_PATH = "sourceFilePath"
    val TARGET_FILE_PATH = "targetFilePath"

    var SMB_PROTOCOL_PREFIX = "smb"

    /**
     * 注册通道
     */
    fun registerChannel(flutterEngine: FlutterEngine) {
        // The Dart side must open a channel with exactly this name, or its calls never reach this
        // handler.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.bit.world.management.app/smb")
        channel.setMethodCallHandler { call, result ->
            onMethodCall(call, result)
        }
    }

    // 处理MethodChannel传过来的消息
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Logs through describeArguments so the password value never appears in the log.
        Log.i(TAG, "onMethodCall() called with: call.method = [" + call.method + "], call.args = [" + describeArguments(call) + "]")
        when (call.method) {
            "saveFile" -> saveFile(call, result)
            "getShareList" -> getShareList(call, result)
            "getSaveFileProgress" -> getSaveFileProgress(call, result)
            "login" -> login(call, result)
            "getHostNameByHost" -> getHostNameByHost(call, result)
            "stopSaveFile" -> stopSaveFile(call, result)
            else -> {
                // Unknown method names get notImplemented, which the Dart caller receives as a
                // MissingPluginException.
                result.notImplemented()
            }
        }
    }

    private fun describeArguments(call: MethodCall): Any? {
        val args = call.arguments
        if (args is Map<*, *> && args.containsKey(USER_PASSWORD)) {
            return args.mapValues { (key, value) -> if (key == USER_PASSWORD) "***" else value }
        }
        return args
    }

    /**
     * 登录
     */
    private fun login(call: MethodCall, result: MethodChannel.Result) {
        // Plain execute() runs on AsyncTask's serial executor. This login therefore waits behind
        // any getShareList or getHostNameByHost task that is already queued.
        object : AsyncTask<Void?, Void?, Any?>() {
            override fun doInBackground(vararg params: Void?): Any {
                return loginTodo(call)
            }

            override fun onPostExecute(loginResult: Any?) {
                super.onPostExecute(loginResult)
                // onPostExecute runs on the main thread, which is where MethodChannel replies must
                // be sent.
                result.success(loginResult)
            }
        }.execute()
    }

    private fun loginTodo(call: MethodCall): String {
        if (call.arguments == null) {
            return "参数错误，arguments is not be null"
        }
        var host: String? = call.argument(HOST)
        var userName: String? = call.argument(USER_NAME)
        var userPassword: String? = call.argument(USER_PASSWORD)
        if (host == null || host.isEmpty()) {
            return "参数错误，host is not be null"
        }
        if (!(host.startsWith(SMB_PROTOCOL_PREFIX, true)) || !host.endsWith("/")) {
            return "参数错误，host必须以smb开头、/结尾"
        }
        if (userName == null || userName.isEmpty()) {
            return "参数错误，userName is not be null"
        }
        if (userPassword == null || userPassword.isEmpty()) {
            return "参数错误，userPassword is not be null"
        }

        try {
            // The field is set before login() runs. Later handlers therefore use this client even
            // when login() returns a failure message. If getInstance throws, the previous client
            // is kept.
            smbClient = SmbClient.getInstance(host, userName, userPassword)
            return smbClient!!.login()
        } catch (e: Exception) {
            return "发生未知异常$e"
        }
    }

    /**
     * 获取共享列表
     */
    private fun getShareList(call: MethodCall, result: MethodChannel.Result) {
        // Errors are sent as {"errorMsg": [{"msg": text}]}, so the Dart side can tell them apart
        // from a successful share map.
        var errorMsgs: MutableMap<String, MutableList<MutableMap<String, String>>> = mutableMapOf()
        var errorMsgList: MutableList<MutableMap<String, String>> = mutableListOf()
        var errorMsg: MutableMap<String, String> = mutableMapOf()
        if (call.arguments == null) {
            errorMsg.put("msg", "参数错误, arguments is not be null")
            errorMsgList.add(errorMsg)
            errorMsgs["errorMsg"] = errorMsgList
            result.success(errorMsgs)
            return
        }
        var findFolderPath: String? = call.argument(FIND_FOLDER_PATH)
        if (findFolderPath == null || findFolderPath.isEmpty()) {
            errorMsg.put("msg", "参数错误, findFolderPath is not be null")
            errorMsgList.add(errorMsg)
            errorMsgs["errorMsg"] = errorMsgList
            result.success(errorMsgs)
            return

        }
        if (!(findFolderPath.startsWith(SMB_PROTOCOL_PREFIX, true)) || !findFolderPath.endsWith("/")) {
            errorMsg.put("msg", "参数错误，findFolderPath必须以smb开头、/结尾")
            errorMsgList.add(errorMsg)
            errorMsgs["errorMsg"] = errorMsgList
            result.success(errorMsgs)
            return
        }

        object : AsyncTask<Void?, Void?, MutableMap<String, MutableList<MutableMap<String, String>>>>() {
            override fun doInBackground(vararg params: Void?): MutableMap<String, MutableList<MutableMap<String, String>>> {
                // The map is passed to Dart unchanged, so its shape is whatever
                // SmbClient.getShareList builds.
                return smbClient!!.getShareList(findFolderPath)
            }

            override fun onPostExecute(res: MutableMap<String, MutableList<MutableMap<String, String>>>) {
                super.onPostExecute(res)
                result.success(res)
            }
        }.execute()
    }

    /**
     * 停止保存文件
     */
    private fun stopSaveFile(call: MethodCall, result: MethodChannel.Result) {
        // Values are typed Any here, unlike getShareList, but the error shape sent to Dart is the
        // same.
        var errorMsgs: MutableMap<String, Any> = mutableMapOf()
        var errorMsgList: MutableList<MutableMap<String, String>> = mutableListOf()
        var errorMsg: MutableMap<String, String> = mutableMapOf()
        if (call.arguments == null) {
            errorMsg.put("msg", "参数错误, arguments is not be null")
            errorMsgList.add(errorMsg)
            errorMsgs["errorMsg"] = errorMsgList
            result.success(errorMsgs)
            return
        }
        var targetFilePath: String? = call.argument(TARGET_FILE_PATH)
        if (targetFilePath == null || targetFilePath.isEmpty()) {
            errorMsg.put("msg", "参数错误, targetFilePath is not be null")
            errorMsgList.add(errorMsg)
            errorMsgs["errorMsg"] = errorMsgList
            result.success(errorMsgs)
            return
        }
        // Runs on the calling thread, not in a task. The reply is "success" whenever the arguments
        // pass, whatever stopSaveFile does.
        smbClient!!.stopSaveFile(targetFilePath)
        result.success("success")
    }

    /**
     * 保存文件
     */
    private fun saveFile(call: MethodCall, result: MethodChannel.Result) {
        // Errors here are sent as plain strings, the same as the result type of a copy, not the
        // map shape the other handlers use.
        var errorMsg = ""
        if (call.arguments == null) {
            errorMsg = "参数错误, arguments is not be null"
            result.success(errorMsg)
            return
        }
        var targetFilePath: String? = call.argument(TARGET_FILE_PATH)
        if (targetFilePath == null || targetFilePath.isEmpty()) {
            errorMsg = "参数错误, targetFilePath is not be null"
            result.success(errorMsg)
            return
        }
        var sourceFilePath: String? = call.argument(SOURCE_FILE_PATH)
        if (sourceFilePath == null || sourceFilePath.isEmpty()) {
            errorMsg = "参数错误, sourceFilePath is not be null"
            result.success(errorMsg)
            return
        }

        // Uses THREAD_POOL_EXECUTOR rather than execute(). A long copy then does not hold up the
        // serial queue used by login, getShareList and getHostNameByHost, and several copies can
        // run at once.
        object : AsyncTask<Void?, Void?, String>() {
            override fun doInBackground(vararg params: Void?): String {
                return smbClient!!.saveFile(sourceFilePath, targetFilePath)
            }

            override fun onPostExecute(res: String) {
                super.onPostExecute(res)
                result.success(res)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * 通过host获取计算机名
     */
    private fun getHostNameByHost(call: MethodCall, result: MethodChannel.Result) {
        // Missing or empty input is answered with an empty string, not an error message.
        var hostName = ""
        if (call.arguments == null) {
            result.success(hostName)
            return
        }
        var host: String? = call.argument(HOST)
        if (host == null || host.isEmpty()) {
            result.success(hostName)
            return
        }

        object : AsyncTask<Void?, Void?, String>() {
            override fun doInBackground(vararg params: Void?): String {
                // Static call on SmbClient, so this works without a prior login.
                return SmbClient.getHostNameByHost(host)
            }

            override fun onPostExecute(res: String) {
                super.onPostExecute(res)
                result.success(res)
            }
        }.execute()
    }

    /**
     * 获取拷贝文件进度
     */
    private fun getSaveFileProgress(call: MethodCall, result: MethodChannel.Result) {
        var errorMsgs: MutableMap<String, Any> = mutableMapOf()
        var errorMsgList: MutableList<MutableMap<String, String>> = mutableListOf()
        var errorMsg: MutableMap<String, String> = mutableMapOf()
        if (call.arguments == null) {
            errorMsg.put("msg", "参数错误, arguments is not be null")
            errorMsgList.add(errorMsg)
            errorMsgs["errorMsg"] = errorMsgList
            result.success(errorMsgs)
            return
        }
        var targetFilePath: String? = call.argument(TARGET_FILE_PATH)
        if (targetFilePath == null || targetFilePath.isEmpty()) {
            errorMsg.put("msg", "参数错误, targetFilePath is not be null")
            errorMsgList.add(errorMsg)
            errorMsgs["errorMsg"] = errorMsgList
            result.success(errorMsgs)
            return
        }

        // Synchronous, so progress can be polled while the matching saveFile task is still
        // running. The lookup uses the same targetFilePath that was given to saveFile.
        result.success(smbClient!!.getSaveFileProgress(targetFilePath))
    }
}
