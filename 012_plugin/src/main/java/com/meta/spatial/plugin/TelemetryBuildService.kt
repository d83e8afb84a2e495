/*
 * A Gradle build service that, on the first operation-finished event it receives, starts a
 * separate Java process to report a short message together with the OS name and architecture.
 * onFinish guards the one-time send, sendTelemetryData skips offline mode and unsupported
 * platforms, and getLibraryResourcePath picks the native library for the platform. The child
 * process is never awaited by the caller; a daemon watchdog thread bounds its lifetime instead.
 */
package com.meta.spatial.plugin

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

@Suppress("UnstableApiUsage")
abstract class TelemetryBuildService : BuildService<TelemetryBuildService.Parameters>, OperationCompletionListener, AutoCloseable {
    /**
     * Events may arrive on several threads; compareAndSet lets exactly one onFinish call send,
     * however many events follow.
     */
    private val evaluationEventSent = AtomicBoolean(false)

    interface Parameters : BuildServiceParameters {
        val osName: Property<String>
        val osArch: Property<String>
        val pluginJarPath: Property<String>
        val javaHome: Property<String>
        val offlineMode: Property<Boolean>
    }

    override fun onFinish(event: FinishEvent) {
        if (evaluationEventSent.compareAndSet(false, true)) {
            sendTelemetryData("projectsEvaluated")
        }
    }

    fun sendTelemetryData(message: String) {
        if (parameters.offlineMode.get()) return

        // Platforms without a native library send nothing.
        val libraryResourcePath = getLibraryResourcePath() ?: return
        try {
            // The child JVM comes from the configured Java home with only the plugin jar on its
            // classpath; the helper receives the resource path, message, OS name and architecture
            // as positional arguments, in that order.
            val javaBin = "${parameters.javaHome.get()}/bin/java"
            val process = ProcessBuilder(
                javaBin,
                "-classpath",
                parameters.pluginJarPath.get(),
                "com.meta.spatial.plugin.telemetry.TelemetryHelper",
                libraryResourcePath,
                message,
                parameters.osName.get(),
                parameters.osArch.get()
            ).start()

            // start returns at once, so this thread waits up to 10 seconds and then force-kills a
            // child that is still running; being interrupted also kills it.
            val watchdog = Thread {
                try {
                    if (!process.waitFor(10, TimeUnit.SECONDS)) {
                        System.err.println("Telemetry process timed out after 10s, killing")
                        process.destroyForcibly()
                    }
                } catch (e: InterruptedException) {
                    process.destroyForcibly()
                }
            }
            // As a daemon the watchdog does not keep the JVM alive after the build finishes.
            watchdog.isDaemon = true
            watchdog.name = "spatial-telemetry-watchdog"
            watchdog.start()
        } catch (e: Throwable) {
            System.err.println("Failed to send telemetry data: ${e.message}")
        }
    }

    private fun getLibraryResourcePath(): String? {
        val osName = parameters.osName.get()
        val osArch = parameters.osArch.get()
        return when {
            // Matching is case-sensitive substring search, e.g. osName "mac os x" with osArch
            // "aarch64" selects the dylib, while any pair other than these two returns null.
            osName.contains("mac") && osArch.contains("aarch64") -> "/native/liblogeventjni.dylib"
            osName.contains("win") && osArch.contains("amd64") -> "/native/logeventjni.dll"
            else -> null
        }
    }

    override fun close() {
        // No-op: the async watchdog thread handles cleanup.
    }
}
