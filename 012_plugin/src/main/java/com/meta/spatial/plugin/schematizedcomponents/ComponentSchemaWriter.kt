/*
 * Turns one parsed schema into Kotlin sources: each enum gets its own file, and each component
 * gets a data processor and writer that emit its class. The shared resource-id writer and the
 * optional registry collect attribute ids, class ids and registrations across calls, so one pair
 * can serve many schema files.
 */
package com.meta.spatial.plugin.schematizedcomponents

import java.io.File

internal object ComponentSchemaWriter {
    fun generateComponentSchema(
        componentSchemaParser: ComponentSchemaParser,
        resourceIdWriter: ResourceIdWriter,
        sourceOutputPath: String,
        componentRegistry: ComponentRegistry? = null,
    ) {
        val outputDir = File(sourceOutputPath)
        outputDir.mkdirs() // Ensure the directory is created

        // The double-bang throws when the parser produced no package name, so parse must run
        // before this call.
        val packageName = componentSchemaParser.packageName!!

        componentSchemaParser.enumSchema.forEach { (enumName, enumValues) ->
            EnumWriter.write(sourceOutputPath, packageName, enumName, enumValues)
        }
        componentSchemaParser.componentSchema.values.forEach { componentData ->
            val componentDataProcessor = ComponentDataProcessor(componentData)
            val componentDataWriter = ComponentDataWriter(packageName, componentDataProcessor)
            componentDataWriter.writeComponentData(sourceOutputPath)

            // Ids only pile up here; the caller writes them to disk once all schemas are done.
            resourceIdWriter.attributeIds.addAll(componentDataProcessor.attributeIds)
            resourceIdWriter.componentClassIds.add(componentData.className)
            componentRegistry?.addComponent(packageName, componentData.className)
        }
    }
}
