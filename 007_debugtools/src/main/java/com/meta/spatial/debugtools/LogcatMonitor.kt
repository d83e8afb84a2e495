/*
 * Runs logcat in dump mode and turns its text into results: crash reports built from Java
 * fatal-exception traces, ANR lines that name a package, or a raw dump written to a file. Each
 * method starts its own logcat process, reads its output to the end, then waits for it. On any
 * exception it logs the error and returns what it had gathered so far, or false for the export.
 * Calls share no state. Crash parsing is a line-by-line state machine that opens a trace on a
 * FATAL EXCEPTION line and closes it on the first line without the AndroidRuntime tag.
 */
package com.meta.spatial.debugtools

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject

object LogcatMonitor {

    private const val TAG = "LogcatMonitor"

    /**
     * As built by captureRecentCrashes, pid and tid are always 0, and timestamp is the time of
     * capture rather than the time in the log line.
     */
    data class LogcatCrash(
        val timestamp: Long,
        val pid: Int,
        val tid: Int,
        val level: String,
        val tag: String,
        val message: String,
        val stackTrace: List<String>
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("timestamp", timestamp)
            put("pid", pid)
            put("tid", tid)
            put("level", level)
            put("tag", tag)
            put("message", message)
            put("stack_trace", JSONArray().apply { stackTrace.forEach { put(it) } })
        }
    }

    /**
     * Parses recent logcat lines into crash reports.
     */
    fun captureRecentCrashes(packageName: String, lines: Int = 500): List<LogcatCrash> {
        val crashes = mutableListOf<LogcatCrash>()
        try {
            // "-d" dumps the current buffer and exits, so the read loop reaches end of stream;
            // "-t" keeps only the most recent lines entries.
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", lines.toString()))
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            
            var currentCrash: MutableList<String>? = null
            // Holds the level, tag and message of the open trace, and is null whenever no trace is
            // open.
            var crashInfo: Triple<String, String, String>? = null
            
            while (reader.readLine().also { line = it } != null) {
                val logLine = line ?: continue
                
                // A second FATAL EXCEPTION line replaces an open trace without emitting it.
                if (logLine.contains("FATAL EXCEPTION")) {
                    currentCrash = mutableListOf()
                    crashInfo = parseFatalException(logLine)
                } else if (logLine.contains("AndroidRuntime") && logLine.contains("at ")) {
                    // Frames are kept only while a trace is open, as the text after the first "at
                    // ": "AndroidRuntime: at a.B.c(B.kt:5)" yields "a.B.c(B.kt:5)". AndroidRuntime
                    // lines without "at ", such as "Caused by", are neither stored nor end the
                    // trace.
                    currentCrash?.add(logLine.substringAfter("at ").trim())
                } else if (currentCrash != null && !logLine.contains("AndroidRuntime")) {
                    // End of a crash trace
                    crashInfo?.let { (level, tag, message) ->
                        crashes.add(
                            LogcatCrash(System.currentTimeMillis(), 0, 0, level, tag, message, currentCrash.toList())
                        )
                    }
                    // A trace is emitted only when a line without the AndroidRuntime tag closes
                    // it, so one still open at end of output is not returned.
                    currentCrash = null
                    crashInfo = null
                }
            }
            reader.close()
            process.waitFor()
        } catch (e: Exception) {
            Log.e(TAG, "Error capturing logcat crashes", e)
        }
        return crashes
    }

    /**
     * Level and tag are fixed. The message is the trimmed text after "FATAL EXCEPTION:", so "...
     * FATAL EXCEPTION: main" gives "main"; if the colon form is absent, substringAfter returns the
     * whole line.
     */
    internal fun parseFatalException(line: String): Triple<String, String, String> {
        val level = "E"
        val tag = "AndroidRuntime"
        val message = line.substringAfter("FATAL EXCEPTION:").trim()
        return Triple(level, tag, message)
    }

    /**
     * Captures Android OS ANRs (Application Not Responding)
     */
    fun captureANRs(packageName: String): List<String> {
        val anrs = mutableListOf<String>()
        try {
            // "-s ActivityManager:*" silences every other tag. A line matches by plain substring,
            // so package "com.a" also matches ANRs of "com.ab".
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-s", "ActivityManager:*"))
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            
            while (reader.readLine().also { line = it } != null) {
                val logLine = line ?: continue
                if (logLine.contains("ANR in") && logLine.contains(packageName)) {
                    anrs.add(logLine)
                }
            }
            reader.close()
            process.waitFor()
        } catch (e: Exception) {
            Log.e(TAG, "Error capturing ANRs", e)
        }
        return anrs
    }

    /**
     * Dumps recent logcat lines to a file.
     */
    fun exportLogcat(outputPath: String, lines: Int = 1000): Boolean {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", lines.toString()))
            // The whole dump is held in memory before writing, and writeText replaces any existing
            // file at outputPath.
            val logText = process.inputStream.bufferedReader().readText()
            File(outputPath).writeText(logText)
            process.waitFor()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error exporting logcat", e)
            false
        }
    }
}
