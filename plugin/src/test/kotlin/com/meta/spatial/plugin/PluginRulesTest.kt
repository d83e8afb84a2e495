/*
 * Tests the plugin's build-time tools against literal expectations: schema XML parsing, schema
 * validation, generated parameter and attribute lines, ID assignment and its CLI, version sorting,
 * and directory snapshot diffs. Each test builds its input inline or in the TemporaryFolder and
 * calls one tool directly. The parse helper wraps a body in a ComponentSchema root with
 * packageName "p", so test bodies give only the inner elements. The CLI test reads the
 * spatial.root system property and depends on the example component schemas found under that
 * directory.
 */
package com.meta.spatial.plugin

import com.meta.spatial.plugin.hotreload.DirectorySnapshot
import com.meta.spatial.plugin.idassign.SpatialIdAssigner
import com.meta.spatial.plugin.schematizedcomponents.AttributeData
import com.meta.spatial.plugin.schematizedcomponents.AttributeType
import com.meta.spatial.plugin.schematizedcomponents.AttributeUtils
import com.meta.spatial.plugin.schematizedcomponents.ComponentData
import com.meta.spatial.plugin.schematizedcomponents.ComponentSchemaParser
import com.meta.spatial.plugin.schematizedcomponents.XmlSchemaValidator
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.xmlpull.v1.XmlPullParserException

class PluginRulesTest {
  /**
   * JUnit creates a fresh temporary folder before each test and deletes it afterwards, so files
   * written by one test never reach another.
   */
  @get:Rule val tmp = TemporaryFolder()

  private fun parse(body: String) =
      ComponentSchemaParser().apply {
        // apply returns the parser itself once parse has run, so callers read its componentSchema
        // map.
        parse("<ComponentSchema packageName=\"p\">$body</ComponentSchema>".byteInputStream())
      }

  @Test
  fun schemaParserReadsComponentsAndRejectsMisplacedOrMistypedAttributes() {
    // The description " Text " is expected to come back trimmed as "Text".
    val parsed = parse("<Component name=\"A\"><Description> Text </Description>" +
        "<IntAttribute name=\"n\" defaultValue=\"3\" customId=\"7\"/><Dependent name=\"B\"/></Component>")
    val a = parsed.componentSchema.getValue("A")
    assertEquals("Text", a.description)
    assertEquals(AttributeData(AttributeType.INT, "3", customId = "7"), a.attributes["n"])
    assertEquals(setOf("B"), a.dependents)
    // An attribute placed directly under the root, outside any Component, must make the parser
    // throw.
    assertThrows(XmlPullParserException::class.java) { parse("<IntAttribute name=\"n\"/>") }
    assertThrows(XmlPullParserException::class.java) {
      // The keyType "Integer" must also be rejected with the same exception type.
      parse("<Component name=\"A\"><ExperimentalMapAttribute name=\"m\" keyType=\"Integer\" valueType=\"Int\"/></Component>")
    }
  }

  @Test
  fun validatorAcceptsOnlyComponentSchemaDocumentsWithAPackage() {
    // Each call writes its text to a new temporary file, because validate takes a File.
    fun valid(text: String) = XmlSchemaValidator.validate(tmp.newFile().apply { writeText(text) })
    assertTrue(valid("<ComponentSchema packageName=\"p\"><Component name=\"A\"/></ComponentSchema>"))
    assertFalse(valid("<ComponentSchema><Component name=\"A\"/></ComponentSchema>"))
    assertFalse(valid("<resources/>"))
    // A root element that is never closed gives false rather than an exception.
    assertFalse(valid("<ComponentSchema packageName=\"p\">"))
  }

  @Test
  fun generatedParameterForEachAttributeType() {
    val expected = mapOf(
        AttributeType.INT to "x: Int = 0", AttributeType.LONG to "x: Long = 0L",
        AttributeType.FLOAT to "x: Float = 0.0f", AttributeType.STRING to "x: String = \"\"",
        AttributeType.BOOLEAN to "x: Boolean = false", AttributeType.UUID to "x: UUID = UUID.randomUUID()",
        AttributeType.URI to "x: Uri = Uri.EMPTY", AttributeType.VECTOR2 to "x: Vector2 = Vector2(0.0f, 0.0f)",
        AttributeType.VECTOR3 to "x: Vector3 = Vector3(0.0f, 0.0f, 0.0f)",
        AttributeType.VECTOR4 to "x: Vector4 = Vector4(0.0f, 0.0f, 0.0f, 0.0f)",
        AttributeType.COLOR4 to "x: Color4 = Color4()", AttributeType.POSE to "x: Pose = Pose()",
        AttributeType.MAP to null, AttributeType.TIME to "x: Long = 0L",
        AttributeType.ENTITY to "x: Entity = Entity.nullEntity()",
        AttributeType.PATH_BY_FILE_PICKER to "x: String = \"\"")
    // ENUM is left out of the map because its line needs a default naming the enum value.
    // Comparing against values() makes a newly added AttributeType fail here until it gets an
    // expected line.
    assertEquals(AttributeType.values().toSet(), expected.keys + AttributeType.ENUM)
    // A null default selects each type's built-in default. MAP expects null, so generateParamLine
    // yields no parameter line for maps.
    for ((type, line) in expected) assertEquals(line, AttributeUtils.generateParamLine("x", type, null))
    assertEquals("x: Mode = Mode.ON", AttributeUtils.generateParamLine("x", AttributeType.ENUM, "Mode.ON"))
    assertEquals("x: Float = 2.5f", AttributeUtils.generateParamLine("x", AttributeType.FLOAT, "2.5"))
    // The default "12L, -3" becomes UUID(12L, -3L): a part that lacks the L suffix gets one.
    assertEquals("x: UUID = UUID(12L, -3L)", AttributeUtils.generateParamLine("x", AttributeType.UUID, "12L, -3"))
    // Hex #FF8000 traced: FF is 255/255 = 1.0, 80 is 128/255 = 0.5019608, 00 is 0.0, and alpha,
    // absent here, becomes 1.0.
    assertEquals("x: Color4 = Color4(1.0f, 0.5019608f, 0.0f, 1.0f)",
        AttributeUtils.generateParamLine("x", AttributeType.COLOR4, "#FF8000"))
    assertThrows(IllegalArgumentException::class.java) {
      // A VECTOR3 default with only two components is rejected.
      AttributeUtils.generateParamLine("x", AttributeType.VECTOR3, "1, 2")
    }
    // A map attribute line binds to the component's mId, carries the key and value types as type
    // arguments, and ends with the id 2.
    assertEquals("var m by ExperimentalMapAttribute<Int, String>(C.mId, this, 2)",
        AttributeUtils.generateAttributeLine("m", "mData", "C", AttributeType.MAP, "", "Int", "String", 2))
  }

  @Test
  fun idAssignmentSkipsCustomIdsAndFollowsNameOrder() {
    // Builds a name-to-ComponentData pair whose attributes are all INT, each with its own optional
    // customId.
    fun comp(name: String, customId: String?, vararg attrs: Pair<String, String?>) =
        name to ComponentData(name, attrs.associate { it.first to AttributeData(AttributeType.INT, customId = it.second) }.toMutableMap(), customId = customId)
    // Trace: A takes its custom id 1, A.w gets 2, and 3 is skipped because B.y claims it, so A.x
    // gets 4 and B gets 5. Names are handled in sorted order, and the counter passes over any id a
    // customId holds.
    val ids = SpatialIdAssigner.assign(mapOf(comp("B", null, "y" to "3"), comp("A", "1", "x" to null, "w" to null)))
    assertEquals(mapOf("B" to 5), ids.components)
    assertEquals(mapOf("A.w" to 2, "A.x" to 4), ids.attributes)
  }

  @Test
  fun idAssignmentCliWritesJsonForAllSchemas() {
    val out = File(tmp.root, "ids.json")
    // main takes the output JSON path first and the schema directory second.
    com.meta.spatial.plugin.idassign.main(
        arrayOf(out.path, File(System.getProperty("spatial.root"), "example/plugin/src/main/components").path))
    val json = out.readText()
    assertTrue(json.contains("\"Inventory\": 1,") && json.contains("\"Spinner.speed\": 14"))
    assertFalse(json.contains("Label.lines"))
  }

  @Test
  fun naturalVersionSortComparesNumbersNumerically() {
    val names = listOf("Version-0.8.1.1101", "Version-0.10.0", "Version-0.8.0.776", "Version-0.8")
    // Numbers compare as numbers, so 10 sorts after 8 although "1" < "8" as text. A shorter prefix
    // such as 0.8 sorts before its extensions.
    assertEquals(listOf("Version-0.8", "Version-0.8.0.776", "Version-0.8.1.1101", "Version-0.10.0"),
        names.map(::File).sortedWith(naturalVersionComparator()).map { it.name })
  }

  @Test
  fun directorySnapshotDiffListsAddedAndModifiedFiles() {
    val dir = tmp.newFolder()
    File(dir, "a.spv").writeText("a")
    File(dir, "b.spv").writeText("b")
    // The snapshot records the folder's state before the edits. diff reports files added or
    // changed since then, so the untouched b.spv is left out.
    val before = DirectorySnapshot(dir)
    File(dir, "a.spv").writeText("a2")
    File(dir, "c.spv").writeText("c")
    // diff yields paths, so only the file names are compared, after sorting.
    assertEquals(listOf("a.spv", "c.spv"), DirectorySnapshot(dir).diff(before).map { File(it).name }.sorted())
  }
}
