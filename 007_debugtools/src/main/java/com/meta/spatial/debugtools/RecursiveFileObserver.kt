/*
 * Watches a directory tree with one FileObserver per directory. Each observer holds a child
 * RecursiveFileObserver for every subdirectory, built when it is constructed and added again when
 * onEvent sees a directory created. startWatching and stopWatching pass down the tree. isWatching
 * records the current state, so children added later start in step with their parent. Each
 * observer reports finished writes to files in its own directory through the shared onFileChanged
 * callback.
 */
package com.meta.spatial.debugtools

import android.os.FileObserver
import java.io.File

class RecursiveFileObserver(
    private val path: File,
    private val onFileChanged: (String) -> Unit
) : FileObserver(path) {

    private val observers = mutableListOf<FileObserver>()
    private var isWatching = false

    init {
        // observers and isWatching are declared above init, so they are ready here. Each child's
        // own init walks its subdirectories in turn, building the whole tree up front, but
        // unstarted, because isWatching is still false.
        walk(path)
    }

    private fun walk(dir: File) {
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                val newObserver = RecursiveFileObserver(file, onFileChanged)
                if (isWatching) {
                    newObserver.startWatching()
                }
                observers.add(newObserver)
            }
        }
    }

    override fun startWatching() {
        super.startWatching()
        // onEvent adds children under the same lock, so a child added while the watch state
        // changes is not missed.
        synchronized(observers) {
            observers.forEach { it.startWatching() }
            isWatching = true
        }
    }

    override fun stopWatching() {
        super.stopWatching()
        synchronized(observers) {
            observers.forEach { it.stopWatching() }
            isWatching = false
        }
    }

    override fun onEvent(event: Int, filePath: String?) {
        if (filePath == null) return
        
        // filePath is relative to this observer's directory, so it is joined to path to give the
        // callback an absolute-style path.
        val fullPath = "$path/$filePath"
        val file = File(fullPath)

        // CLOSE_WRITE fires when a file opened for writing is closed, so the callback runs once
        // per finished write, not for each partial write.
        if ((event and FileObserver.CLOSE_WRITE) == FileObserver.CLOSE_WRITE && !file.isDirectory) {
            onFileChanged(fullPath)
        } else if ((event and FileObserver.CREATE) == FileObserver.CREATE && file.isDirectory) {
            // New directory created, start watching it dynamically
            val newObserver = RecursiveFileObserver(file, onFileChanged)
            synchronized(observers) {
                if (isWatching) {
                    newObserver.startWatching()
                }
                observers.add(newObserver)
            }
        }
    }
}
