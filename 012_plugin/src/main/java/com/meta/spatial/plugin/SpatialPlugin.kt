/*
 * Applying the plugin first builds the `spatial` extension, then registers the shared tooling and
 * telemetry services, then the tasks. Each task is fed lazily through providers from the
 * extension, the layout or other tasks' outputs, so values set later in the build script are still
 * seen. Component XML export, resolution and code generation are registered for every module.
 * Scene export, shader extraction and compilation, and hot reload are registered only when the
 * extension is SpatialAppExtension. Providers built from another task's output carry that task as
 * a dependency, which orders resolveComponentXmls before generateComponents and extractShaders
 * before compileShaders.
 */
package com.meta.spatial.plugin

import com.meta.spatial.plugin.export.SpatialEditorExportOutputTask
import com.meta.spatial.plugin.export.SpatialEditorExportTask
import com.meta.spatial.plugin.exportcomponentxmls.ExportComponentXmlsTask
import com.meta.spatial.plugin.hotreload.HotReloadTask
import com.meta.spatial.plugin.schematizedcomponents.GenerateSchematizedComponentsTask
import com.meta.spatial.plugin.shaders.FindLibraryTask
import com.meta.spatial.plugin.shaders.ShaderCompilationTask
import com.meta.spatial.plugin.shaders.ShadersExtractTask
import java.io.File
import java.util.Locale
import javax.inject.Inject
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.build.event.BuildEventsListenerRegistry

/**
 * Plugin id `com.meta.spatial.plugin`: creates the `spatial` extension (SpatialAppExtension, or
 * SpatialExtension in Android library modules), registers the build services and the tasks, and
 * wires the tasks' inputs from the extension. Library classes are read from `debugCompileClasspath`.
 */
abstract class SpatialPlugin @Inject constructor(private val buildEvents: BuildEventsListenerRegistry) :
    Plugin<Project> {

  override fun apply(project: Project) {
    val objects = project.objects
    val dir = project.layout.projectDirectory
    val build = project.layout.buildDirectory
    // Component XMLs default to src/main/components; the build script can override this
    // convention.
    val components = ComponentsExtension(objects)
    components.xmlDirectory.convention(dir.dir("src/main/components"))
    // The Android library plugin must already be applied when this runs, otherwise the module gets
    // the app extension.
    val isLibrary = project.plugins.hasPlugin("com.android.library")
    val spatial =
        if (isLibrary) project.extensions.create("spatial", SpatialExtension::class.java, objects, components)
        else project.extensions.create("spatial", SpatialAppExtension::class.java, objects, components)

    val os = System.getProperty("os.name")
    val arch = System.getProperty("os.arch")
    // The service is shared by the whole build, so this block configures it only for the first
    // project that registers it.
    val tooling =
        project.gradle.sharedServices.registerIfAbsent("spatialTooling", SpatialToolingService::class.java) {
          it.parameters.osName.set(os)
          it.parameters.osArch.set(arch)
          (spatial as? SpatialAppExtension)?.let { app -> it.parameters.cliPathOverride.set(app.scenes.cliPath) }
          it.parameters.cliPathEnvVar.set(project.providers.environmentVariable("SPATIAL_EDITOR_CLI_PATH"))
        }
    val telemetry =
        project.gradle.sharedServices.registerIfAbsent("spatialTelemetry", TelemetryBuildService::class.java) {
          // Lowercasing with Locale.ROOT keeps the result independent of the default locale, e.g.
          // "Linux" becomes "linux".
          it.parameters.osName.set(os.lowercase(Locale.ROOT))
          it.parameters.osArch.set(arch.lowercase(Locale.ROOT))
          it.parameters.pluginJarPath.set(File(SpatialPlugin::class.java.protectionDomain.codeSource.location.toURI()).path)
          it.parameters.javaHome.set(System.getProperty("java.home"))
          it.parameters.offlineMode.set(project.gradle.startParameter.isOffline)
        }
    // The flag is read after the build script has run, since the build script is what sets the
    // extension's values.
    project.afterEvaluate {
      if (spatial.allowUsageDataCollection.get()) buildEvents.onTaskCompletion(telemetry)
    }
    // Resolved lazily when a task reads it; without a debugCompileClasspath configuration, the
    // tasks get no files.
    val classpath =
        project.files(project.provider { project.configurations.findByName("debugCompileClasspath") ?: emptyList<File>() })

    project.tasks.register<ExportComponentXmlsTask>("exportComponentXmls") {
      classpathFiles.from(classpath)
      projectComponentDirs.from(components.xmlDirectory)
      outputDirectory.set(build.dir("spatial/componentxmls/exported"))
    }
    val resolveXmls =
        project.tasks.register<ResolveComponentXmlsTask>("resolveComponentXmls") {
          xmlDirectory.set(components.xmlDirectory)
          projectDirectory.set(dir)
          configJsonFiles.from(dir.file("scenes/config.json"))
          xmlInputFiles.from(components.xmlDirectory)
          outputDirectory.set(build.dir("spatial/componentxmls/resolved"))
        }
    project.tasks.register<GenerateSchematizedComponentsTask>("generateComponents") {
      // Taking the directory from resolveXmls' output makes generateComponents depend on that
      // task.
      componentXmlsDirectory.set(resolveXmls.flatMap { it.outputDirectory })
      srcOutputDirectory.set(build.dir("generated/spatial/java"))
      resOutputDirectory.set(build.dir("generated/spatial/res"))
      registrationsClassName.set(components.registrationsClassName)
    }
    // Library modules stop here; past this line, spatial is smart-cast to SpatialAppExtension.
    if (spatial !is SpatialAppExtension) return

    // Read lazily, so export items added in the build script after apply are included.
    val items = project.provider { spatial.scenes.exportItems.items }
    val cli = tooling.flatMap { it.cosmoCli }
    val exportScenes =
        project.tasks.register<SpatialEditorExportTask>("exportScenes") {
          cliExecutable.set(cli)
          exportItems.set(items)
          // Gives one output directory per export item, in item order; each item's outputPath must
          // be set when this is read.
          outputDirectories.set(items.map { list -> list.map { it.outputPath.get() } })
          useBuildService(spatialTooling, tooling)
        }
    project.tasks.register<SpatialEditorExportOutputTask>("mergeExportedScenes") {
      dependsOn(exportScenes)
      inputDirectories.set(exportScenes.flatMap { it.outputDirectories })
      outputDirectory.set(build.dir("generated/spatial/assets/scenes"))
    }
    val findLibrary =
        project.tasks.register<FindLibraryTask>("findSpatialLibrary") {
          resolvedClasspathFiles.from(classpath)
          // extractShaders reads the SDK library from this file.
          output.set(build.file("spatial/shaders.aar"))
        }
    val extractShaders =
        project.tasks.register<ShadersExtractTask>("extractShaders") {
          spatialAar.set(findLibrary.flatMap { it.output })
          shadersDir.set(build.dir("spatial/shaders"))
          shadersAdditionalIncludeDir.set(build.dir("spatial/shaders-include"))
          sdkShaderManifestFile.set(build.file("spatial/sdk_shader_manifest.bin"))
        }
    // Both entries come from extractShaders' outputs, so any task given this list depends on
    // extraction. The first entry points at the data/shaders folder inside the extracted SDK
    // shaders.
    val includes =
        objects.listProperty(Directory::class.java).apply {
          add(extractShaders.flatMap { it.shadersDir.dir("data/shaders") })
          add(extractShaders.flatMap { it.shadersAdditionalIncludeDir })
        }
    project.tasks.register<ShaderCompilationTask>("compileShaders") {
      ndkDirectory.set(spatial.shaders.ndkDirectory)
      aetherIncludesDirectories.set(includes)
      shaderSourceDirectories.set(spatial.shaders.sources)
      sdkManifestFile.set(extractShaders.flatMap { it.sdkShaderManifestFile })
      outputDirectory.set(build.dir("generated/spatial/shaders"))
      useBuildService(spatialTooling, tooling)
    }
    project.tasks.register<HotReloadTask>("hotReload") {
      val hotReload = spatial.hotReload
      appPackage.set(hotReload.appPackage)
      appMainActivity.set(hotReload.appMainActivity)
      assetsDir.set(hotReload.assetsDir)
      projectDirectory.set(dir)
      enableShaderCompilation.set(spatial.shaders.enabled)
      shaderNdkDirectory.set(spatial.shaders.ndkDirectory)
      shaderAetherIncludesDirectories.set(includes)
      shaderSourceDirectories.set(spatial.shaders.sources)
      // The SDK's shader includes must be extracted before the first compile.
      dependsOn(spatial.shaders.enabled.map { if (it) listOf(extractShaders) else emptyList() })
      cosmoExportItems.set(items)
      cosmoCliExecutable.set(cli)
      useBuildService(spatialTooling, tooling)
      // With usage data collection off, the provider has no value, so the task gets no telemetry
      // service.
      telemetryService.set(
          spatial.allowUsageDataCollection.flatMap { allowed ->
            if (allowed) telemetry else project.provider<TelemetryBuildService> { null }
          })
    }
  }
}
