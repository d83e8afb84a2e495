/*
 * Watches the assets directory, Spatial Editor project paths and shader source directories, and
 * mirrors changes onto a device through the executor. runWatchLoop takes each ready WatchKey,
 * classifyEvent sorts it into a scene, shader or asset change, and processEvent routes it. Asset
 * and shader changes queue mkdir and push commands in two synchronized sets, which
 * flushPendingCommands drains. Asset changes flush after a 200 ms debounce, while shader changes
 * recompile, diff the output directory against the last snapshot and flush at once. initialize
 * should run first, because shader diffs need its snapshot as a baseline.
 */
package com.meta.spatial.plugin.hotreload

import java.io.File
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

class HotReloadOrchestrator(
    val config: HotReloadConfig,
    private val deviceExecutor: DeviceCommandExecutor,
    private val shaderCompiler: ShaderCompiler,
    private val sceneExporter: SceneExporter,
    private val output: (String) -> Unit = ::println,
) {
    data class PushCommand(val localPath: Path, val devicePath: Path)

    /**
     * Baseline for shader output diffs; while null, the diff yields an empty list, so that round
     * pushes nothing and only records the new snapshot.
     */
    private var previousShaderSnapshot: DirectorySnapshot? = null
    /**
     * Sets drop repeated changes to the same file; the locks matter because the debounce timer
     * thread flushes while the watch thread adds.
     */
    private val pendingPushCommands = Collections.synchronizedSet(mutableSetOf<PushCommand>())
    private val pendingMkdirCommands = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * At most one pending asset flush; each new asset batch or shader flush cancels it.
     */
    private var debounceTimer: Timer? = null

    fun initialize() {
        deviceExecutor.launchApp(config.packageName, config.mainActivity)
        if (config.shaderEnabled && config.shaderNdkDirectory != null) {
            output("Compiling and indexing current shaders")
            shaderCompiler.compileAllShaders(config.shaderNdkDirectory, config.shaderOutDir)
            previousShaderSnapshot = DirectorySnapshot(config.shaderOutDir)
        }
    }

    fun classifyEvent(keyWatchable: Path, key: WatchKey): FileChangeEvent {
        // Project paths are checked first, so a directory under both a project path and a shader
        // source counts as a scene change; its events are drained but unused because the export
        // covers the whole project.
        if (config.cosmoProjectPaths.any { keyWatchable.startsWith(it) }) {
            key.pollEvents()
            return FileChangeEvent.SceneChange(keyWatchable)
        }
        val shaderSources = config.shaderSourceDirectories.map { it.toPath() }
        if (shaderSources.any { keyWatchable.startsWith(it) }) {
            val events = key.pollEvents()
            return FileChangeEvent.ShaderChange(keyWatchable, events)
        }
        val events = key.pollEvents()
        return FileChangeEvent.AssetChange(keyWatchable, events)
    }

    fun processEvent(event: FileChangeEvent, watcherRegistrar: ((Path) -> Unit)? = null) {
        when (event) {
            is FileChangeEvent.SceneChange -> {
                output("Detected Change in Spatial Editor Project, running export")
                sceneExporter.exportAll()
            }
            is FileChangeEvent.ShaderChange -> {
                processShaderChange(event, watcherRegistrar)
            }
            is FileChangeEvent.AssetChange -> {
                processAssetChange(event, watcherRegistrar)
            }
        }
    }

    fun flushPendingCommands() {
        // Directories are created before any push so every target parent exists; iterating a
        // synchronized set needs its own lock.
        synchronized(pendingMkdirCommands) {
            pendingMkdirCommands.forEach { deviceExecutor.mkdirOnDevice(it) }
            pendingMkdirCommands.clear()
        }
        synchronized(pendingPushCommands) {
            pendingPushCommands.forEach { deviceExecutor.pushFile(it.localPath, it.devicePath) }
            pendingPushCommands.clear()
        }
        // Sent after every flush, even when both sets were empty.
        deviceExecutor.broadcastHotReloadComplete()
    }

    fun runWatchLoop(watcher: WatchService) {
        while (true) {
            output("Waiting for file changes...")
            val key = watcher.take()
            val keyWatchable = key.watchable() as Path
            val event = classifyEvent(keyWatchable, key)
            // Registers directories created at runtime, but only that directory, not any
            // subdirectories it already holds.
            processEvent(event) { newDir ->
                newDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY)
            }
            // The events were already drained in classifyEvent, so the reset must come after
            // processing. It returns false once the key is invalid, for example when the watched
            // directory is gone; the other watched directories keep being served.
            val needToRecheck = key.reset()
            if (!needToRecheck) {
                output("Stopped watching $keyWatchable")
            }
        }
    }

    fun registerWatchers(watcher: WatchService) {
        val assetsPath = config.assetsDir.toPath()
        output("Watching assets directory: ${config.assetsDir}")
        val createAndModify = arrayOf(StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY)
        assetsPath.register(watcher, *createAndModify)
        // The walk visits the root too, so the assets root gets registered again on the same
        // watcher.
        addWatcherToSubDirectories(assetsPath, watcher, createAndModify)
        config.cosmoProjectPaths.forEach { path ->
            output("Watching Spatial Editor project: $path")
            path.register(watcher, *createAndModify)
            addWatcherToSubDirectories(path, watcher, createAndModify)
        }
        if (config.shaderEnabled) {
            config.shaderSourceDirectories.forEach { path ->
                val p = path.toPath()
                // Shader roots are registered only through this walk, which includes the root
                // itself.
                addWatcherToSubDirectories(p, watcher, createAndModify)
            }
        }
    }

    private fun processShaderChange(event: FileChangeEvent.ShaderChange, watcherRegistrar: ((Path) -> Unit)?) {
        output("Shader file changed in shader sources. Recompiling shaders.")
        for (watchEvent in event.events) {
            // Events with no Path context, such as overflow events, are skipped.
            val relativeChangePath = watchEvent.context() as? Path ?: continue
            if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE &&
                Files.isDirectory(event.watchedPath.resolve(relativeChangePath)) &&
                watcherRegistrar != null
            ) {
                watcherRegistrar(event.watchedPath.resolve(relativeChangePath))
            }
        }

        if (config.shaderEnabled && config.shaderNdkDirectory != null) {
            try {
                shaderCompiler.compileAllShaders(config.shaderNdkDirectory, config.shaderOutDir)
            } catch (e: Exception) {
                output("Failed to compile shaders: ${e.message}")
                return
            }

            // Snapshot is taken only after a successful compile; a failed compile returns early
            // and keeps the old baseline.
            val newSnapshot = DirectorySnapshot(config.shaderOutDir)
            val changedFiles = previousShaderSnapshot?.diff(newSnapshot) ?: emptyList()
            previousShaderSnapshot = newSnapshot

            if (changedFiles.isEmpty()) {
                output("No changes in shaders. Skipping update.")
            } else {
                for (changedFile in changedFiles) {
                    val changedFilePath = File(changedFile).toPath()
                    // Files reported by the diff that no longer exist are skipped rather than
                    // pushed.
                    if (!Files.exists(changedFilePath)) continue
                    // Example: shaderOutDir /out and file /out/a/b.spv give a/b.spv, pushed to
                    // deviceAssetsDirectory/a/b.spv.
                    val relativeShader = config.shaderOutDir.toPath().relativize(changedFilePath)
                    val fullDevicePath = config.deviceAssetsDirectory.resolve(relativeShader)
                    addPushCommand(changedFilePath, fullDevicePath)
                }
                // Flushing now also sends any asset pushes still waiting on the debounce timer.
                debounceTimer?.cancel()
                flushPendingCommands()
            }
        }
    }

    private fun processAssetChange(event: FileChangeEvent.AssetChange, watcherRegistrar: ((Path) -> Unit)?) {
        for (watchEvent in event.events) {
            val relativeChangePath = watchEvent.context() as? Path ?: continue
            if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE &&
                Files.isDirectory(event.watchedPath.resolve(relativeChangePath)) &&
                watcherRegistrar != null
            ) {
                watcherRegistrar(event.watchedPath.resolve(relativeChangePath))
            }
            // Every event is queued, including newly created directories, which become push
            // commands too.
            output("Change in file $relativeChangePath")
            val filePath = event.watchedPath.resolve(relativeChangePath)
            // Example: assetsDir /proj/assets and file /proj/assets/tex/a.png give tex/a.png under
            // deviceAssetsDirectory; a file outside assetsDir would yield a path with .. segments.
            val deviceSubDir = config.assetsDir.toPath().relativize(filePath)
            val fullDevicePath = config.deviceAssetsDirectory.resolve(deviceSubDir)
            addPushCommand(filePath, fullDevicePath)
        }

        debounceTimer?.cancel()
        // Each burst gets a fresh Timer, so a flush runs only after 200 ms without further asset
        // events.
        debounceTimer = Timer().also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    flushPendingCommands()
                }
            }, 200)
        }
    }

    private fun addPushCommand(localPath: Path, devicePath: Path) {
        // On Windows the device parent path is built with backslashes, so it is rewritten to
        // forward slashes before becoming an mkdir target.
        val normalizedParent = if (File.separator == "\\") {
            devicePath.parent.toString().replace('\\', '/')
        } else {
            devicePath.parent.toString()
        }
        synchronized(pendingMkdirCommands) {
            pendingMkdirCommands.add(normalizedParent)
        }
        synchronized(pendingPushCommands) {
            pendingPushCommands.add(PushCommand(localPath, devicePath))
        }
    }

    private fun addWatcherToSubDirectories(
        directory: Path,
        watcher: WatchService,
        kinds: Array<java.nio.file.WatchEvent.Kind<Path>>,
    ) {
        Files.walkFileTree(
            directory,
            object : SimpleFileVisitor<Path>() {
                // Called for the start directory and every directory below it, so the whole tree
                // is registered.
                override fun preVisitDirectory(subPath: Path, attrs: BasicFileAttributes): FileVisitResult {
                    subPath.register(watcher, *kinds)
                    return FileVisitResult.CONTINUE
                }
            },
        )
    }
}
