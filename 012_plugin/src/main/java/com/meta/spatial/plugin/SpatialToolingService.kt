/*
 * A Gradle build service that works out the host operating system, the matching editor download
 * link and the location of the editor CLI from its parameters. Each value is a lazy provider, so
 * nothing is resolved until a consumer reads it, and osName must be set before operatingSystem or
 * cosmoCli is queried. The companion functions carry the lookup so it can be called without a
 * service instance.
 */
package com.meta.spatial.plugin

import java.io.File
import javax.inject.Inject
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

@Suppress("UnstableApiUsage")
abstract class SpatialToolingService @Inject constructor(
    private val providerFactory: ProviderFactory,
    private val objectFactory: ObjectFactory
) : BuildService<SpatialToolingService.Parameters> {
    interface Parameters : BuildServiceParameters {
        val osName: Property<String>
        val osArch: Property<String>
        val cliPathOverride: Property<String>
        val cliPathEnvVar: Property<String>
    }

    /**
     * The raw OS name is mapped through OperatingSystem.from only when a consumer calls get, and
     * downloadLink chains off this provider.
     */
    val operatingSystem: Provider<OperatingSystem> = parameters.osName.map { OperatingSystem.from(it) }
    val downloadLink: Provider<String> = operatingSystem.map { os -> downloadLinkFor(os) }

    /**
     * When resolveCosmoCli finds no existing file it returns null, which leaves the property
     * without a value instead of throwing, so readers should use orNull or isPresent.
     */
    val cosmoCli: RegularFileProperty = objectFactory.fileProperty().fileProvider(
        providerFactory.provider {
            resolveCosmoCli(
                cliPathOverride = parameters.cliPathOverride.orNull,
                cliPathEnvVar = parameters.cliPathEnvVar.orNull,
                os = operatingSystem.get()
            )
        }
    )

    companion object {
        internal fun resolveCosmoCli(
            cliPathOverride: String?,
            cliPathEnvVar: String?,
            os: OperatingSystem,
        ): File? {
            // Sources are tried in order: explicit override, then environment-variable path, then
            // the OS default. Empty strings count as unset, and a path that does not exist falls
            // through silently, e.g. a missing override "/tmp/cli" with an existing env path
            // "/opt/cli" yields "/opt/cli".
            cliPathOverride?.takeIf { it.isNotEmpty() }?.let {
                val override = File(it)
                if (override.exists()) return override
            }

            cliPathEnvVar?.takeIf { it.isNotEmpty() }?.let {
                val envFile = File(it)
                if (envFile.exists()) return envFile
            }

            return getOsDefaultCliPath(os)
        }

        internal fun getOsDefaultCliPath(os: OperatingSystem): File? {
            // On Windows the child folder that sorts highest by naturalVersionComparator is taken,
            // and listFiles returning null for a missing folder gives null. The Linux path is
            // relative, so it resolves against the JVM working directory.
            val toolingLocation: File? = when (os) {
                OperatingSystem.MACOS -> File("/Applications/Meta Spatial Editor.app/Contents/MacOS/CLI")
                OperatingSystem.WINDOWS -> {
                    val parent = File("C:\\Program Files\\Meta Spatial Editor")
                    parent.listFiles()
                        ?.sortedWith(naturalVersionComparator())
                        ?.lastOrNull()
                        ?.let { File(it.absolutePath + "\\Resources\\CLI.exe") }
                }
                OperatingSystem.LINUX -> File("MetaSpatialEditorCLI")
            }
            // Only an existing file is returned.
            return toolingLocation?.takeIf { it.exists() }
        }
    }
}
