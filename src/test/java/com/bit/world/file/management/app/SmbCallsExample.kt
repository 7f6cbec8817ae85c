/*
 * Reads call lines from the file named by the calls system property and skips blank ones. Each
 * line is sent through DartSide, with its JSON object turned into a Map argument keyed by the
 * object's keys.
 */
package com.bit.world.file.management.app

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 示例：扮演Dart端。从-Dcalls指定的文件逐行读取调用（方法名和JSON参数），通过通道发送并打印回复。
 * 以&开头的行不等待回复（如Dart中不await），结束时再等待尚未到达的回复。不属于测试运行。
 */
@RunWith(RobolectricTestRunner::class)
class SmbCallsExample {
    @Test
    fun run() {
        val dart = DartSide()
        val pending = mutableListOf<Pair<String, DartSide.Reply>>()
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.removePrefix("&").substringBefore(' ')
            // A line with no space sends an empty map; for example 'getHostNameByHost
            // {"host":"h"}' sends getHostNameByHost with a one-key map.
            val json = JSONObject(line.substringAfter(' ', "{}"))
            val reply = dart.send(method, json.keys().asSequence().associateWith { json.get(it) })
            if (line.startsWith("&")) pending.add(method to reply) else print(method, dart.await(reply))
            // After each line, earlier & replies that have since arrived are printed and removed;
            // the rest wait for the final loop.
            pending.removeAll { (pendingMethod, pendingReply) -> pendingReply.outcome.isNotEmpty().also { if (it) print(pendingMethod, pendingReply) } }
        }
        pending.forEach { (method, reply) -> print(method, dart.await(reply)) }
    }

    private fun print(method: String, reply: DartSide.Reply) =
        println("$method -> ${reply.outcome}" + if (reply.outcome == "notImplemented") "" else ": ${reply.value}")
}
