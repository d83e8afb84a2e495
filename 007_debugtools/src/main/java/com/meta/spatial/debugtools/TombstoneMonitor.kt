/*
 * Reads native crash tombstones from the fixed /data/tombstones directory. listRecentTombstones
 * collects name, modification time and size for entries whose names start with "tombstone", newest
 * first. getLatestTombstone takes the head of that list, and readTombstone returns one file's text
 * by name. A missing or unreadable directory or file yields an empty list or null instead of an
 * exception.
 */
package com.meta.spatial.debugtools

import android.util.Log
import java.io.File
import org.json.JSONObject

object TombstoneMonitor {
    private const val TAG = "TombstoneMonitor"
    private const val TOMBSTONE_DIR = "/data/tombstones"

    data class Tombstone(val filename: String, val timestamp: Long, val size: Long) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("filename", filename)
            put("timestamp", timestamp)
            put("size", size)
        }
    }

    /**
     * Try to read recent tombstones (native crash logs) from the system directory.
     */
    fun listRecentTombstones(): List<Tombstone> {
        val tombstones = mutableListOf<Tombstone>()
        try {
            val dir = File(TOMBSTONE_DIR)
            if (!dir.exists() || !dir.canRead()) {
                Log.w(TAG, "Cannot access tombstone directory: $TOMBSTONE_DIR")
                return tombstones
            }

            // listFiles returns null on an I/O error, which leaves the list empty.
            dir.listFiles()?.forEach { file ->
                if (file.name.startsWith("tombstone")) {
                    tombstones.add(Tombstone(file.name, file.lastModified(), file.length()))
                }
            }
            
            // Sort by latest first
            tombstones.sortByDescending { it.timestamp }
        } catch (e: Exception) {
            Log.e(TAG, "Error listing tombstones", e)
        }
        return tombstones
    }

    /**
     * Returns the most recent tombstone, if any.
     */
    fun getLatestTombstone(): Tombstone? {
        // Null when the directory is inaccessible or holds no matching files.
        return listRecentTombstones().firstOrNull()
    }

    /**
     * Read a specific tombstone file content.
     */
    fun readTombstone(filename: String): String? {
        return try {
            // filename is resolved against the tombstone directory, and the whole file is read
            // into a single string.
            val file = File(TOMBSTONE_DIR, filename)
            if (file.exists() && file.canRead()) {
                file.readText()
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Error reading tombstone: $filename", e)
            null
        }
    }
}
