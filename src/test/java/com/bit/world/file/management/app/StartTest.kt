/*
 * Checks that the launcher intent starts MainActivity and that the SMB channel has a handler,
 * using one known call and one unknown method.
 */
package com.bit.world.file.management.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherActivityRegistersTheSmbChannel() {
        val dart = DartSide()
        assertTrue(dart.activity is MainActivity)
        // 通道已注册：已知方法由SmbPlugin回答（空host得到""），未知方法得到notImplemented
        assertEquals("", dart.call("getHostNameByHost", mapOf("host" to "")))
        assertEquals("notImplemented", dart.await(dart.send("noSuchMethod")).outcome)
    }
}
