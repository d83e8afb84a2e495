/*
 * Reads an XML component schema into in-memory maps: components keyed by name, enums keyed by
 * name, and a package name taken from the root element. parse opens a pull parser over the stream
 * and hands it to one loop that advances tag by tag and routes each start tag to a small reader.
 * Readers for text elements pull the following text event themselves, and the loop then moves on
 * to the closing tag. Nested elements find their owner through currentComponentName and
 * currentEnumName. These are set when a component or enum opens and cleared at its end tag, so
 * attribute, dependent and value elements must sit inside their owner or parsing fails with
 * XmlPullParserException. The maps are never cleared here, so results build up on the instance and
 * are read afterwards through its public fields.
 */
package com.meta.spatial.plugin.schematizedcomponents

import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class ComponentSchemaParser {
  /**
   * Taken from the root's package attribute. It stays null if the attribute is absent, and any
   * later schema root start tag overwrites it.
   */
  var packageName: String? = null
  /**
   * Keyed by component name. A second component with the same name replaces the first entry,
   * dropping the attributes and dependents collected for it so far.
   */
  var componentSchema: MutableMap<String, ComponentData> = mutableMapOf()
  val enumSchema: MutableMap<String, EnumData> = mutableMapOf()
  /**
   * The component whose start tag was seen last and whose end tag has not yet been reached. Child
   * readers look it up in componentSchema.
   */
  private var currentComponentName: String? = null
  /**
   * The enum counterpart of currentComponentName, used only by readEnumValue.
   */
  private var currentEnumName: String? = null

  /**
   * use closes the stream when parsing ends, normally or by exception. A null encoding lets the
   * parser detect it from the XML declaration or byte order. nextTag skips the prolog and leading
   * whitespace, and the first tag it reaches must be the schema root.
   */
  @Throws(XmlPullParserException::class, IOException::class)
  fun parse(inputStream: InputStream) {
    inputStream.use { input ->
      val factory = XmlPullParserFactory.newInstance()
      factory.isNamespaceAware = true
      val parser: XmlPullParser = factory.newPullParser()
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
      parser.setInput(input, null)
      parser.nextTag()
      readComponentSchema(parser)
    }
  }

  // Walks the schema document and dispatches each start tag to its reader.
  @Throws(XmlPullParserException::class, IOException::class)
  private fun readComponentSchema(parser: XmlPullParser) {
    // Fails unless the current tag is the schema root. Its package attribute is recorded before
    // the loop starts on the children.
    parser.require(XmlPullParser.START_TAG, ns, COMPONENT_SCHEMA)
    readComponentSchemaRoot(parser)
    while (true) {
      // nextTag skips whitespace-only text but throws on any other text, so stray text between
      // elements aborts parsing.
      if (parser.nextTag() == XmlPullParser.END_DOCUMENT) {
        break
      }
      // End tags matter only for owners. Closing a component or enum detaches later children from
      // it, and closing the root ends the loop, leaving anything after it unread.
      if (parser.eventType == XmlPullParser.END_TAG) {
        if (parser.name == COMPONENT) {
          currentComponentName = null
        }
        if (parser.name == ENUM) {
          currentEnumName = null
        }
        if (parser.name == COMPONENT_SCHEMA) {
          break
        }
      } else if (parser.eventType == XmlPullParser.START_TAG) {
        // Unlisted tags are ignored, but their children are still visited. An attribute wrapped in
        // an unknown element therefore still attaches to the open component.
        when (parser.name) {
          COMPONENT_SCHEMA -> readComponentSchemaRoot(parser)
          COMPONENT -> readComponent(parser)
          COMPONENT_DESCRIPTION -> readDescription(parser)
          COMPONENT_IMPORTS -> readImports(parser)
          COMPONENT_CODE -> readCode(parser)
          COMPONENT_COMPANION_CODE -> readCompanionCode(parser)
          COMPONENT_DEPENDENT -> readComponentDependent(parser)
          // skipSubTree leaves the parser on the matching end tag, so the next nextTag resumes
          // after the whole constraints element.
          COMPONENT_CONSTRAINTS -> skipSubTree(parser)
          ENUM -> readEnum(parser)
          ENUM_VALUE -> readEnumValue(parser)
          ENUM_ATTRIBUTE -> readAttribute(parser, AttributeType.ENUM)
          INT_ATTRIBUTE -> readAttribute(parser, AttributeType.INT)
          LONG_ATTRIBUTE -> readAttribute(parser, AttributeType.LONG)
          FLOAT_ATTRIBUTE -> readAttribute(parser, AttributeType.FLOAT)
          STRING_ATTRIBUTE -> readAttribute(parser, AttributeType.STRING)
          BOOLEAN_ATTRIBUTE -> readAttribute(parser, AttributeType.BOOLEAN)
          UUID_ATTRIBUTE -> readAttribute(parser, AttributeType.UUID)
          URI_ATTRIBUTE -> readAttribute(parser, AttributeType.URI)
          VECTOR2_ATTRIBUTE -> readAttribute(parser, AttributeType.VECTOR2)
          VECTOR3_ATTRIBUTE -> readAttribute(parser, AttributeType.VECTOR3)
          VECTOR4_ATTRIBUTE -> readAttribute(parser, AttributeType.VECTOR4)
          COLOR4_ATTRIBUTE -> readAttribute(parser, AttributeType.COLOR4)
          ENTITY_ATTRIBUTE -> readAttribute(parser, AttributeType.ENTITY)
          POSE_ATTRIBUTE -> readAttribute(parser, AttributeType.POSE)
          MAP_ATTRIBUTE -> readMapAttribute(parser)
          TIME_ATTRIBUTE -> readAttribute(parser, AttributeType.TIME)
          PATH_BY_FILE_PICKER_ATTRIBUTE -> readAttribute(parser, AttributeType.PATH_BY_FILE_PICKER)
        }
      }
    }
  }

  @Throws(XmlPullParserException::class, IOException::class)
  private fun readComponentSchemaRoot(parser: XmlPullParser) {
    packageName = parser.getAttributeValue(null, PACKAGE_NAME)
  }

  @Throws(XmlPullParserException::class, IOException::class)
  private fun readComponent(parser: XmlPullParser) {
    // Stored first so that the following child elements attach to this component until its end
    // tag.
    currentComponentName = parser.getAttributeValue(null, NAME)
    val name = currentComponentName ?: throw XmlPullParserException("Component name is not present")
    // Literal two-character sequences such as backslash followed by n in the attribute become real
    // control characters.
    val description =
        parser
            .getAttributeValue(null, DESCRIPTION)
            ?.replace("\\n", "\n")
            ?.replace("\\r", "\r")
            ?.replace("\\r\\n", "\r\n")
    val customId = parser.getAttributeValue(null, CUSTOM_ID)
    val customStringName = parser.getAttributeValue(null, CUSTOM_STRING_NAME)
    // The empty map and set are filled in place later by the attribute and dependent readers. Text
    // fields are replaced through copy instead.
    componentSchema[name] =
        ComponentData(
            name,
            mutableMapOf(),
            mutableSetOf(),
            description,
            customId = customId,
            customStringName = customStringName)
  }

  @Throws(IOException::class, XmlPullParserException::class)
  private fun readDescription(parser: XmlPullParser) {
    // next, unlike nextTag, returns the text inside the element. An empty element yields its own
    // end tag instead, and nothing changes. Trimmed element text replaces any description
    // attribute.
    if (parser.next() == XmlPullParser.TEXT) {
      val name = currentComponentName ?: throw XmlPullParserException("Component name is not present")
      val c = componentSchema[name] ?: return
      val text = parser.text ?: return
      // copy is shallow, so the new ComponentData keeps the same attributes map and dependents set
      // that later readers keep filling.
      componentSchema[name] = c.copy(description = text.trim())
    }
  }

  @Throws(IOException::class, XmlPullParserException::class)
  private fun readConstraints(parser: XmlPullParser) {
    if (parser.next() == XmlPullParser.TEXT) {
      val name = currentComponentName ?: throw XmlPullParserException("Component name is not present")
      val c = componentSchema[name] ?: return
      val text = parser.text ?: return
      componentSchema[name] = c.copy(description = text.trim())
    }
  }

  @Throws(IOException::class, XmlPullParserException::class)
  private fun skipSubTree(parser: XmlPullParser) {
    // Must be called on a start tag, because depth starts at 1 for that open element.
    if (parser.eventType != XmlPullParser.START_TAG) {
      throw IllegalStateException("Not at START_TAG")
    }
    // For example, <constraints><a/></constraints> counts START a to 2, END a to 1, END
    // constraints to 0, and the loop stops on the closing constraints tag.
    var depth = 1
    while (depth != 0) {
      when (parser.next()) {
        XmlPullParser.END_TAG -> {
          depth--
        }
        XmlPullParser.START_TAG -> {
          depth++
        }
      }
    }
  }

  @Throws(IOException::class, XmlPullParserException::class)
  private fun readImports(parser: XmlPullParser) {
    if (parser.next() == XmlPullParser.TEXT) {
      val name = currentComponentName ?: throw XmlPullParserException("Component name is not present")
      val c = componentSchema[name] ?: return
      val text = parser.text ?: return
      // Surrounding whitespace is trimmed here. readCode and readCompanionCode keep their text
      // exactly as read, indentation and newlines included.
      componentSchema[name] = c.copy(imports = text.trim())
    }
  }

  @Throws(IOException::class, XmlPullParserException::class)
  private fun readCode(parser: XmlPullParser) {
    // next also reports CDATA sections as TEXT, so code may be wrapped in CDATA to keep characters
    // like < unescaped.
    if (parser.next() == XmlPullParser.TEXT) {
      val name = currentComponentName ?: throw XmlPullParserException("Component name is not present")
      val c = componentSchema[name] ?: return
      val text = parser.text ?: return
      componentSchema[name] = c.copy(code = text)
    }
  }

  @Throws(IOException::class, XmlPullParserException::class)
  private fun readCompanionCode(parser: XmlPullParser) {
    if (parser.next() == XmlPullParser.TEXT) {
      val name = currentComponentName ?: throw XmlPullParserException("Component name is not present")
      val c = componentSchema[name] ?: return
      val text = parser.text ?: return
      componentSchema[name] = c.copy(companionCode = text)
    }
  }

  @Throws(IOException::class, XmlPullParserException::class)
  private fun readComponentDependent(parser: XmlPullParser) {
    // The name is checked before the owner, so a nameless dependent fails with this message even
    // outside a component.
    val name = parser.getAttributeValue(null, NAME) ?: throw XmlPullParserException("Dependent is not present")
    val componentNameLocal = currentComponentName
    if (componentNameLocal == null || !componentSchema.containsKey(componentNameLocal)) {
      throw XmlPullParserException("Component ${currentComponentName} is not present")
    }
    val data = componentSchema[componentNameLocal] ?: return
    // Dependents form a set, so repeating a name has no effect.
    data.dependents.add(name)
  }

  @Throws(XmlPullParserException::class, IOException::class)
  private fun readEnum(parser: XmlPullParser) {
    // Follows the same pattern as readComponent: the enum stays open for value elements until its
    // end tag.
    currentEnumName = parser.getAttributeValue(null, NAME)
    val name = currentEnumName ?: throw XmlPullParserException("Enum name is not present")
    val description =
        parser
            .getAttributeValue(null, DESCRIPTION)
            ?.replace("\\n", "\n")
            ?.replace("\\r", "\r")
            ?.replace("\\r\\n", "\r\n")
    // Redefining an enum name drops the values collected under the earlier definition.
    enumSchema[name] = EnumData(name, mutableMapOf(), description)
  }

  @Throws(XmlPullParserException::class, IOException::class)
  private fun readEnumValue(parser: XmlPullParser) {
    // The value attribute is both the map key and the stored name. A repeated value overwrites the
    // earlier entry and its description.
    val name = parser.getAttributeValue(null, VALUE) ?: throw XmlPullParserException("Enum value is not present")
    val description =
        parser
            .getAttributeValue(null, DESCRIPTION)
            ?.replace("\\n", "\n")
            ?.replace("\\r", "\r")
            ?.replace("\\r\\n", "\r\n")

    val enumNameLocal = currentEnumName
    // A value outside any enum, or after its enum has closed, is rejected.
    if (enumNameLocal == null || !enumSchema.containsKey(enumNameLocal)) {
      throw XmlPullParserException("Enum ${currentEnumName} is not present")
    }
    // The !! holds because containsKey was just checked.
    enumSchema[enumNameLocal]!!.values[name] = EnumValueData(name, description)
  }

  @Throws(XmlPullParserException::class, IOException::class)
  private fun readMapAttribute(parser: XmlPullParser) {
    val attributeType = AttributeType.MAP
    val name =
        parser.getAttributeValue(null, NAME)
            ?: throw XmlPullParserException("Attribute name is not present")
    val description =
        parser
            .getAttributeValue(null, DESCRIPTION)
            ?.replace("\\n", "\n")
            ?.replace("\\r", "\r")
            ?.replace("\\r\\n", "\r\n")
    val componentNameLocal = currentComponentName
    // Map attributes follow the same ownership rule as readAttribute. Outside an open component
    // they reach the throw below.
    if (componentNameLocal != null && componentSchema.containsKey(componentNameLocal)) {
      val keyType = parser.getAttributeValue(null, KEY_TYPE)
      // matches needs the whole string to match, so the key type must be exactly Int, Long or
      // String. "Int" passes, while "Integer" or " Int" fails. A missing attribute also fails,
      // since null is not equal to true.
      if (keyType?.matches(Regex("\\b(Int|Long|String)\\b")) != true) {
          throw XmlPullParserException("Error parsing key type for attribute $name")
      }
      val valueType = parser.getAttributeValue(null, VALUE_TYPE)
      // The value type is checked the same way against its longer list, so "Quaternion" passes and
      // "quaternion" fails.
      if (valueType?.matches(Regex("\\b(Int|Long|Float|String|UUID|Vector2|Vector3|Vector4|Quaternion|Pose|Any)\\b")) != true) {
          throw XmlPullParserException("Error parsing value type for attribute $name")
      }
      val customId = parser.getAttributeValue(null, CUSTOM_ID)
      val customStringName = parser.getAttributeValue(null, CUSTOM_STRING_NAME)
      // Map attributes take no default value. The key and value type strings are stored exactly as
      // written.
      componentSchema[componentNameLocal]!!.attributes[name] =
          AttributeData(attributeType, null, description, keyType, valueType, customId, customStringName)
    } else {
      throw XmlPullParserException("Component ${currentComponentName} is not present")
    }
  }

  @Throws(XmlPullParserException::class, IOException::class)
  private fun readAttribute(parser: XmlPullParser, attributeType: AttributeType) {
    val name =
        parser.getAttributeValue(null, NAME)
            ?: throw XmlPullParserException("Attribute name is not present")
    // Both default forms are stored as given, without checking them against the attribute type,
    // and either may be null.
    val defaultValue = parser.getAttributeValue(null, DEFAULT_VALUE)
    val defaultExpression = parser.getAttributeValue(null, DEFAULT_EXPRESSION)
    val description =
        parser
            .getAttributeValue(null, DESCRIPTION)
            ?.replace("\\n", "\n")
            ?.replace("\\r", "\r")
            ?.replace("\\r\\n", "\r\n")
    val componentNameLocal = currentComponentName
    // A repeated attribute name within one component replaces the earlier entry.
    if (componentNameLocal != null && componentSchema.containsKey(componentNameLocal)) {
      val customId: String? = parser.getAttributeValue(null, CUSTOM_ID)
      val customStringName: String? = parser.getAttributeValue(null, CUSTOM_STRING_NAME)
      componentSchema[componentNameLocal]!!.attributes[name] =
          AttributeData(
              attributeType,
              defaultValue,
              description,
              customId = customId,
              customStringName = customStringName,
              defaultExpression = defaultExpression)
    } else {
      throw XmlPullParserException("Component ${currentComponentName} is not present")
    }
  }
}
