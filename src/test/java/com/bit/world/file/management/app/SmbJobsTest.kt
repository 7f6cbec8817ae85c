/*
 * Runs each SMB channel method end to end against a live Samba host whose address comes from
 * SMB_TEST_HOST. Before each test the client cache is cleared and a fresh activity is launched, so
 * every test that touches the share logs in itself. logIn, progress and startBigCopy wrap the
 * channel calls, and startBigCopy leaves saveFile running unawaited so progress and stop can be
 * seen mid-copy. Expected strings are the exact texts the channel replies with, including the
 * Chinese error messages.
 */
package com.bit.world.file.management.app

import com.bit.world.file.management.app.smb.SmbClient
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * 通过MainActivity注册的通道，对scripts/smb-test-host.sh启动的Samba测试主机（地址见SMB_TEST_HOST）运行每个任务
 */
@RunWith(RobolectricTestRunner::class)
class SmbJobsTest {
    /**
     * This is read when the test instance is created, so each test fails at once if the variable
     * is unset.
     */
    private val address = System.getenv("SMB_TEST_HOST") ?: error("先运行scripts/smb-test-host.sh并设置SMB_TEST_HOST")
    private val share = "smb://$address/share/"
    /**
     * 64 MiB is the size the test expects big.bin to have. It is large enough that a progress read
     * can land strictly between 0 and 1.
     */
    private val big = 64L * 1024 * 1024
    private lateinit var dart: DartSide

    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() {
        // 缓存是静态的，每个测试都重新登录
        SmbClient.smbClientInstanceCacheMap.clear()
        dart = DartSide()
    }

    private fun logIn(password: String = PASSWORD) =
        dart.call("login", mapOf("host" to share, "userName" to USER, "userPassword" to password))

    /**
     * The cast throws if the reply is not a Double, for example the error map returned when
     * targetFilePath is missing.
     */
    private fun progress(target: File) = dart.call("getSaveFileProgress", mapOf("targetFilePath" to target.path)) as Double

    // 不等待地发送saveFile，再轮询进度，直到读到大于0的值或拷贝已回复
    private fun startBigCopy(target: File): Pair<DartSide.Reply, Double> {
        val reply = dart.send("saveFile", mapOf("sourceFilePath" to share + "big.bin", "targetFilePath" to target.path))
        var seen = 0.0
        // Each progress call is a blocking round trip that also idles the looper. If the copy
        // replies before any positive read, seen stays 0.0 and the callers' > 0 assertions fail.
        while (seen <= 0.0 && reply.outcome.isEmpty()) seen = progress(target)
        return reply to seen
    }

    @Test
    fun login() {
        assertEquals("连接服务器失败，请检查您的用户名、密码", logIn("wrong"))
        assertEquals("", logIn())
        // 已登录的主机换用别的用户和错误密码，不能拿到缓存的已认证客户端
        assertEquals("连接服务器失败，请检查您的用户名、密码",
            dart.call("login", mapOf("host" to share, "userName" to "intruder", "userPassword" to "wrong")))
        assertEquals("参数错误，host必须以smb开头、/结尾",
            dart.call("login", mapOf("host" to "http://$address/share/", "userName" to USER, "userPassword" to PASSWORD)))
    }

    @Test
    fun getShareList() {
        logIn()
        @Suppress("UNCHECKED_CAST")
        val reply = dart.call("getShareList", mapOf("findFolderPath" to share)) as Map<String, List<Map<String, String>>>
        // A successful reply still carries errorMsg, holding one entry whose msg is empty.
        assertEquals("", reply["errorMsg"]!![0]["msg"])
        val entries = reply["data"]!!.associateBy { it["name"] }
        assertEquals(setOf("hello.txt", "docs/", "big.bin"), entries.keys)
        assertEquals(mapOf("path" to share + "hello.txt", "name" to "hello.txt", "isDirectory" to "false", "length" to HELLO.length.toString()),
            entries["hello.txt"]!! - "createTime")
        assertEquals("true", entries["docs/"]!!["isDirectory"])
        // Directories report an empty length and have names ending in /.
        assertEquals("", entries["docs/"]!!["length"])
        assertTrue(entries["hello.txt"]!!["createTime"]!!.toLong() > 0)
        assertEquals(mapOf("errorMsg" to listOf(mapOf("msg" to "参数错误，findFolderPath必须以smb开头、/结尾"))),
            dart.call("getShareList", mapOf("findFolderPath" to "/share/")))
    }

    @Test
    fun getShareListAfterFailedLogin() {
        logIn("wrong")
        @Suppress("UNCHECKED_CAST")
        val reply = dart.call("getShareList", mapOf("findFolderPath" to share)) as Map<String, List<Map<String, String>>>
        assertEquals("尚未登录，请先登录", reply["errorMsg"]!![0]["msg"])
        assertFalse(reply.containsKey("data"))
    }

    @Test
    fun saveFile() {
        logIn()
        val target = folder.newFile()
        assertEquals("", dart.call("saveFile", mapOf("sourceFilePath" to share + "hello.txt", "targetFilePath" to target.path)))
        assertEquals(HELLO, target.readText())
        assertEquals("参数错误, sourceFilePath is not be null", dart.call("saveFile", mapOf("targetFilePath" to target.path)))
    }

    @Test
    fun getSaveFileProgress() {
        logIn()
        val target = folder.newFile()
        assertEquals(0.0, progress(target), 0.0)
        val (copy, seen) = startBigCopy(target)
        assertTrue("进度应在0和1之间: $seen", seen > 0.0 && seen < 1.0)
        assertEquals("", dart.await(copy).value)
        assertEquals(big, target.length())
        // Once the copy has finished, progress reads 0.0 again, the same as for a target with no
        // copy running.
        assertEquals(0.0, progress(target), 0.0)
        assertEquals(MISSING_TARGET, dart.call("getSaveFileProgress", mapOf<String, Any>()))
    }

    @Test
    fun stopSaveFile() {
        logIn()
        val target = folder.newFile()
        val (copy, seen) = startBigCopy(target)
        assertTrue(seen > 0.0)
        assertEquals("success", dart.call("stopSaveFile", mapOf("targetFilePath" to target.path)))
        assertEquals("", dart.await(copy).value)
        // Stopping mid-copy leaves a partial file of more than zero bytes and fewer than 64 MiB,
        // while saveFile still replies with an empty string.
        assertTrue(target.length() in 1 until big)
        assertEquals(MISSING_TARGET, dart.call("stopSaveFile", mapOf("targetFilePath" to "")))
    }

    @Test
    fun getHostNameByHost() {
        assertEquals("SMBTESTHOST", dart.call("getHostNameByHost", mapOf("host" to address)))
    }

    @Test
    fun getSmbFile() {
        // Before any login through the channel, a client from getInstance returns null for an
        // existing file. After logIn, the cached client for the same share finds that file.
        assertNull(SmbClient.getInstance(share, USER, PASSWORD)!!.getSmbFile(share + "hello.txt"))
        logIn()
        assertTrue(SmbClient.smbClientInstanceCacheMap[share]!!.getSmbFile(share + "hello.txt")!!.exists())
    }

    @Test
    fun loggedCallHidesPassword() {
        logIn()
        // single() requires exactly one SmbPlugin log line after this one login.
        val line = ShadowLog.getLogsForTag("SmbPlugin").single().msg
        assertTrue(line.contains("userName=$USER") && line.contains("userPassword=***"))
        assertFalse(line.contains(PASSWORD))
    }

    companion object {
        const val USER = "smbtest"
        const val PASSWORD = "smbtest-pass"
        const val HELLO = "hello from the smb test host\n"
        val MISSING_TARGET = mapOf("errorMsg" to listOf(mapOf("msg" to "参数错误, targetFilePath is not be null")))
    }
}
