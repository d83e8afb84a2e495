/*
 * Inflates an XML resource into DataModel entities by recursive descent. parse copies the context,
 * lets a subclass read the current tag's attributes, then walks the child tags, creating a loader
 * for each by reflection and recursing on the same shared parser. Each nested call consumes the
 * parser up to its own closing tag, so the loop resumes at the next sibling.
 */
package com.meta.spatial.toolkit.inflate

import android.content.res.XmlResourceParser
import android.util.Log
import com.meta.spatial.core.DataModel
import org.xmlpull.v1.XmlPullParser

@Deprecated("Use glXFManager.inflateGLXF() to inflate GLXF scene instead")
open class BaseLoader {

  fun parse(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // Children get a copy, so whatever a loader sets (such as entity_) is seen by its descendants
    // but not by its parent or siblings.
    val newCtx = LoaderContext(ctx)
    parseAttributes(newCtx, dm, parser)
    parseHierarchy(newCtx, dm, parser)
  }

  /**
   * No-op by default; overrides run while the parser still sits on this element's start tag.
   */
  protected open fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {}

  /**
   * A dotted tag is used as a full class name; otherwise this package is prepended, then
   * com.meta.spatial.toolkit, where the component loaders are.
   */
  private fun isFullyQualitified(name: String): Boolean = name.indexOf('.') != -1

  private fun parseHierarchy(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    var eventType = parser.next()
    while (true) {
      if (eventType == XmlPullParser.END_DOCUMENT) {
        break
      }
      // The closing tag of the element whose loader called parse ends this level.
      if (eventType == XmlPullParser.END_TAG) {
        break
      }
      val tagName = parser.getName()
      if (eventType == XmlPullParser.START_TAG) {
        try {
          // Each child tag is handled by a loader class named "<tag>Loader", looked up by reflection.
          val loaderName =
              (if (isFullyQualitified(tagName!!)) tagName else "com.meta.spatial.toolkit.inflate.$tagName") +
                  "Loader"
          // If the second lookup also fails, its ClassNotFoundException reaches the catch below.
          val clazz = runCatching { Class.forName(loaderName) }
              .getOrElse { Class.forName("com.meta.spatial.toolkit.${tagName}Loader") }
          val loader =
              clazz.getDeclaredConstructor().newInstance() as BaseLoader
          loader.parse(ctx, dm, parser)
        } catch (e: ClassNotFoundException) {
          Log.e(
              TAG,
              "Could not load `$tagName`. Please make sure there is a `${tagName}Loader.kt` class.",
              e,
          )
          // Rethrowing aborts the whole inflation.
          throw e
        }
      }
      eventType = parser.next()
    }
  }

  companion object {
    private const val TAG = "BaseLoader"
  }
}
