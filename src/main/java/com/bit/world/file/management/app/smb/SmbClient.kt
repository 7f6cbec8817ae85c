/*
 * Wraps a jcifs SMB connection for one host and credential pair, with a companion cache that keeps
 * one logged-in client per host string. Callers get a client through getInstance and call login to
 * build an authenticated CIFSContext and check the share. Only then do they list folders, download
 * files or open SmbFile handles, and each of these checks isAuth first, which also keeps the
 * lateinit ctx from being read before login assigns it. Results and errors come back as Chinese
 * message strings, where an empty string means success. Downloads publish per-target progress and
 * a cancel flag in two concurrent maps that getSaveFileProgress and stopSaveFile share.
 */
package com.bit.world.file.management.app.smb

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.UnknownHostException
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbAuthException
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import jcifs.smb.SmbFileInputStream

class SmbClient private constructor(host: String, userName: String, userPassword: String) {
    var LOG_TAG              : String     = "SmbClient"
    var host                 : String     = ""
    var userName             : String     = ""
    var userPassword         : String     = ""
    var SMB_PROTOCOL_PREFIX  : String     = "smb"

    /**
     * Set only by a successful login; every later operation requires it, and it guarantees that
     * ctx has been assigned.
     */
    var isAuth                           = false      // 是否已经认证
    lateinit var ctx                 : CIFSContext

    companion object {
        // 同局域网内可能存在多台smb服务器，将前缀作为缓存key
        private fun getInstanceCacheKey(host: String): String {
            return host
        }

        /**
         * Filled only by login after a successful connection check; a later successful login for
         * the same host replaces the entry, so the host keeps whichever credentials logged in
         * last.
         */
        var smbClientInstanceCacheMap:    MutableMap<String,   SmbClient> = mutableMapOf()

        /**
         * Before a successful login for this host, and for other credentials than the cached
         * client's, every call returns a new, unauthenticated client.
         */
        fun getInstance(host: String, userName: String, userPassword: String): SmbClient? {
            val instanceCacheKey = getInstanceCacheKey(host)
            val cached = smbClientInstanceCacheMap[instanceCacheKey]
            return if (cached != null && cached.userName == userName && cached.userPassword == userPassword) {
                cached
            } else {
                SmbClient(host, userName, userPassword)
            }
        }

        fun getHostNameByHost(host: String) :String {
            var hostName: String = ""

            try {
                val nameServiceClient = getHostNameCIFSContext().nameServiceClient
                // Asks the address for its NetBIOS name table, using the short-retry context built
                // below.
                val nbtAllByAddress   = nameServiceClient.getNbtAllByAddress(host)
                if (nbtAllByAddress != null && nbtAllByAddress.isNotEmpty()) {
                    for (nbt in nbtAllByAddress) {
                        // The loop does not stop at the first match, so if several entries have
                        // type 0x20 the last one wins; no match, or any exception, leaves the
                        // empty string.
                        if (nbt.nameType == 0x20) {
                            hostName = nbt.name.name
                        }
                    }
                }
            } catch (e: Exception) {
                Log.i("SmbClient", "getHostNameByHost发生未知异常" + e)
            }

            return hostName
        }

        private fun getHostNameCIFSContext(): CIFSContext {
            val properties = Properties()
            // Limits the lookup to one retry with a 500 ms retry timeout, so an address that does
            // not answer fails quickly.
            properties.setProperty("jcifs.netbios.retryTimeout", "500")
            properties.setProperty("jcifs.netbios.retryCount", "1")
            return BaseContext(PropertyConfiguration(properties))
        }
    }

    init {
        // Copies the constructor arguments into the mutable properties that getInstance compares
        // and login validates.
        this.host     = host
        this.userName = userName
        this.userPassword = userPassword
    }


    // 取该上下文配置指定的身份验证类型来验证用户的凭据创建上下文的副本
    fun login(): String {
        // Once authenticated, later calls return success without checking the credentials again;
        // getInstance hands out this client only for the same credentials.
        if (isAuth) {
            return ""
        }

        if (host.isNullOrEmpty()) {
            return "参数错误，host is not be null"
        }

        if (!host.startsWith(SMB_PROTOCOL_PREFIX, true) || !host.endsWith("/")) {
            return "参数错误，host必须以smb开头、/结尾"
        }

        if (userName.isNullOrEmpty()) {
            return "参数错误，userName is not be null"
        }

        if (userPassword.isNullOrEmpty()) {
            return "参数错误，userPassword is not be null"
        }

        val checkResult = try {
            ctx = getCIFSContext()
            // withCredentials returns a new context that carries the NTLM credentials with a null
            // domain, and it replaces ctx; a failed attempt can leave ctx set while isAuth stays
            // false.
            ctx = ctx.withCredentials(NtlmPasswordAuthenticator(null, userName, userPassword))
            checkConnection(SmbFile(host, ctx))
        } catch (e: UnknownHostException){
            return "无法连接至服务器，请检查您的共享服务器是否已开启或者服务器地址填写是否有误"
        } catch (e: SmbAuthException){
            return "连接服务器失败，请检查您的用户名、密码"
        } catch (e: SmbException){
            return "连接服务器失败，请检查您的共享服务器是否已开启或者服务器地址填写是否有误"
        } catch (e: Exception) {
            return "连接服务器发生未知异常，异常信息：" + e
        }

        // 连接成功后缓存本实例
        if (checkResult.isEmpty()) {
            isAuth = true
            smbClientInstanceCacheMap[getInstanceCacheKey(host)] = this
        }

        return checkResult
    }

    // 获取CIFSContext
    private fun getCIFSContext(): CIFSContext {
        val properties = Properties()
        return BaseContext(PropertyConfiguration(properties))
    }


    // 检查是否可以建立连接
    private fun checkConnection(f: SmbFile?): String {
        if (f == null) {
            return "无法获取共享文件，请检查您的服务器配置"
        }

        // A share that does not exist or is not visible with these credentials yields the message
        // here instead of an exception.
        if (!f.exists()) {
            return "无法获取共享文件，请检查您的服务器配置"
        }

        // Errors from exists or connect are thrown, and login turns them into messages by
        // exception type.
        f.connect()
        f.close()

        return ""
    }


    // 获取目录下文件列表
    fun getShareList(findFolderPath: String) :MutableMap<String, MutableList<MutableMap<String, String>>> {
        // The result always holds "errorMsg" with a single map whose "msg" is empty on success;
        // "data" is added only on success, with one map of string values per entry.
        val returnData : MutableMap<String, MutableList<MutableMap<String, String>>> = mutableMapOf()
        val errorMsgMapList = mutableListOf<MutableMap<String, String>>()
        val errorMsg: MutableMap<String, String> = mutableMapOf()

        // 判断是否有权限操作
        if (!isAuth) {
            errorMsg["msg"] = "尚未登录，请先登录"
            errorMsgMapList.add(errorMsg)
            returnData["errorMsg"] = errorMsgMapList

            return returnData
        }

        // 校验路径
        if (findFolderPath.isEmpty()) {
            errorMsg["msg"] = "参数错误, findFolderPath is not be null"
            errorMsgMapList.add(errorMsg)
            returnData["errorMsg"] = errorMsgMapList

            return returnData
        }
        if (!findFolderPath.startsWith(SMB_PROTOCOL_PREFIX, true) || !findFolderPath.endsWith("/")) {
            errorMsg["msg"] = "参数错误，findFolderPath必须以smb开头、/结尾"
            errorMsgMapList.add(errorMsg)
            returnData["errorMsg"] = errorMsgMapList

            return returnData
        }

        // 开始获取文件夹信息
        var sF: SmbFile? = null
        try {
            sF = SmbFile(findFolderPath, ctx)
            sF.connect()

            val fileList = mutableListOf<MutableMap<String, String>>()
            val list = sF.listFiles()
            list?.forEach {
                val fileInfo = mutableMapOf("path" to it.path, "name" to it.name, "isDirectory" to it.isDirectory.toString())
                // 文件需要建立连接后才能获取大小
                fileInfo["length"] = if (!it.isDirectory) {
                    it.connect()
                    val size = it.length().toString()
                    it.close()
                    size
                } else {
                    ""
                }
                fileInfo["createTime"] = it.createTime().toString()
                fileList.add(fileInfo)
            }
            sF.close()

            errorMsg["msg"] = ""
            errorMsgMapList.add(errorMsg)
            returnData["errorMsg"] = errorMsgMapList
            returnData["data"] =   fileList

            return returnData
        } catch (e: Exception) {
            errorMsg["msg"] = "获取文件列表发生未知异常，异常信息：" + e
            errorMsgMapList.add(errorMsg)
            returnData["errorMsg"] = errorMsgMapList

            return returnData
        } finally {
            sF?.close()
        }
    }

    // 下载
    // 使用map存储下载进行情况
    var saveFileProgressMap                          : MutableMap<String, Double>  = ConcurrentHashMap()
    /**
     * Both maps are concurrent, so getSaveFileProgress and stopSaveFile can read and write entries
     * while saveFile runs on another thread.
     */
    var saveFileDownloadIsCancelStatusMap:    MutableMap<String, Boolean> = ConcurrentHashMap()


    // 获取下载进度
    fun getSaveFileProgress(targetFilePath: String): Double {
        val progress = saveFileProgressMap[targetFilePath] ?: 0.0

        // A missing entry reads as 0.0, and values outside 0..1 become 1.0: 1.2 and -0.1 both give
        // 1.0, while 0.4 stays 0.4.
        return if (progress.compareTo(1.0) > 0 || progress.compareTo(0.0) < 0) { 1.0 } else { progress }
    }

    // 停止下载
    fun stopSaveFile(targetFilePath: String) {
        // The flag is keyed by target path and removed when saveFile for that path starts and ends.
        saveFileDownloadIsCancelStatusMap[targetFilePath] = true
    }

    // 保存文件，每次读取 512K
    fun saveFile(sourceFilePath: String, targetFilePath: String) :String {
        // 判断是否有权限操作
        if (!isAuth) {
            return "尚未登录，请先登录"
        }

        // 校验目标路径
        if (targetFilePath.isEmpty()) {
            return "参数错误, targetFilePath is not be null"
        }

        // 校验源路径
        if (sourceFilePath.isEmpty()) {
            return "参数错误, sourceFilePath is not be null"
        }

        var smbFileInputStream: SmbFileInputStream? = null
        var fileOutputStream: FileOutputStream? = null
        try {
            // 记录下载进度
            saveFileProgressMap[targetFilePath] = 0.0
            // Clearing the flag at the start means a stop requested before this call, or left over
            // from an earlier download to the same path, does not cancel this one.
            saveFileDownloadIsCancelStatusMap.remove(targetFilePath)

            // 开始保存
            val smbFile = SmbFile(sourceFilePath, ctx)
            smbFile.connect()
            val smbFileSize = smbFile.length()
            smbFileInputStream = SmbFileInputStream(smbFile)
            val file = File(targetFilePath)
            fileOutputStream = FileOutputStream(file)
            var byteArray = ByteArray(512 * 1024)
            var len = smbFileInputStream.read(byteArray)
            var hasBlockSize = 0L

            // A zero or negative source size gives no usable ratio below, so progress is set to
            // 1.0 at the start.
            if (smbFileSize <= 0) {
                saveFileProgressMap[targetFilePath] =  1.0
            }

            // 判断是否停止下载
            var isCancelDownload = false

            while (len != -1 && !isCancelDownload) {
                fileOutputStream.write(byteArray, 0, len)
                hasBlockSize += len
                // Progress is bytes written divided by source size: a 1,572,864-byte file read in
                // full 524,288-byte chunks reports 1/3, 2/3 and then 1.0; shorter reads give more
                // steps.
                saveFileProgressMap[targetFilePath] =  hasBlockSize.toDouble() / smbFileSize.toDouble()

                len = smbFileInputStream.read(byteArray)

                // The flag is checked once per chunk, after the next read, so on a stop that last
                // chunk is read but never written.
                if (saveFileDownloadIsCancelStatusMap.containsKey(targetFilePath)) {
                    isCancelDownload = saveFileDownloadIsCancelStatusMap[targetFilePath]!!
                }
            }

            // A cancelled download leaves the partly written target file in place and still
            // returns an empty string; progress drops to 0.0 until the finally block removes it.
            if (isCancelDownload) {
                saveFileProgressMap[targetFilePath] =  0.0
            }

            fileOutputStream.flush()
            fileOutputStream.close()
            smbFileInputStream.close()
            smbFile.close()
        } catch (e: Exception) {
            return "下载文件发生未知异常，异常信息：" + e
        } finally {
            // 出错时也关闭两端的流；关闭失败不覆盖上面的结果
            runCatching { fileOutputStream?.close() }
            runCatching { smbFileInputStream?.close() }

            // 下载完成 移除map中存储的下载进度
            if (saveFileProgressMap.containsKey(targetFilePath)) {
                saveFileProgressMap.remove(targetFilePath)
            }

            // 下载完成 移除map中存储的下载进行状态
            if (saveFileDownloadIsCancelStatusMap.containsKey(targetFilePath)) {
                saveFileDownloadIsCancelStatusMap.remove(targetFilePath)
            }
        }

        return ""
    }

    // 获取文件
    fun getSmbFile(smbUrl: String) :SmbFile? {
        // Returns null before login; otherwise the handle uses this client's authenticated ctx.
        return if (!isAuth) {
            null
        } else {
            SmbFile(smbUrl, ctx)
        }
    }
}
